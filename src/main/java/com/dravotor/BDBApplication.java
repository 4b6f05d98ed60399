/*
 * On app start, creates the static analytics tracker and initializes the ads engine, both with the
 * package name.
 */
package com.dravotor;

import android.app.Application;

import com.aldadex.adsengine.DAdsEngine;
import com.google.android.gms.analytics.Tracker;

public class BDBApplication extends Application {
	
	private static Tracker tracker;
	
	public static Tracker getTracker() {
		return tracker;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		tracker = new Tracker(getPackageName());
		DAdsEngine.initialize(this, getPackageName());
	}
}
