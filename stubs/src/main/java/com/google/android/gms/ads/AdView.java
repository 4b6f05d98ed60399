// Stand-in for the AdMob ad service's banner view (com.google.android.gms.ads), which no registry
// here serves. A plain stand-in: loadAd answers "no fill" through the listener on the main thread,
// so DAdsView goes on to its next item.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;
	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	public void setAdSize(AdSize size) {
		adSize = size;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	/**
	 * Empty here; the AdMob view pauses its ad and refresh.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		adListener = null;
	}
}
