// Stand-in for the Audience Network ad service's listener (com.facebook.ads): only what DAdsView
// calls.
package com.facebook.ads;

public interface AdListener {
	void onError(Ad ad, AdError adError);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);
}
