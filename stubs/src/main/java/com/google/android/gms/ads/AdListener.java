// Stand-in for the AdMob ad service's listener (com.google.android.gms.ads): only what DAdsView
// calls.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
