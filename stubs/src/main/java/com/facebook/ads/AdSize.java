// Stand-in for the Audience Network ad service's banner size (com.facebook.ads): only what DAdsView
// calls.
package com.facebook.ads;

public enum AdSize {
	BANNER_HEIGHT_50
}
