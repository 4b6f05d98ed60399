// Stand-in for the AdMob ad service's banner size (com.google.android.gms.ads): only what DAdsView
// calls.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize LARGE_BANNER = new AdSize(320, 100);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
