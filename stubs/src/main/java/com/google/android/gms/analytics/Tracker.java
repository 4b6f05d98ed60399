// Stand-in for the analytics service's tracker (com.google.android.gms.analytics), which no
// registry here serves. A plain stand-in: each hit is written to the log, nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final String trackingId;
	private String screenName;

	public Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> fields = new HashMap<String, String>(hit);
		fields.put("screen", screenName);
		Log.i("Tracker", trackingId + " " + fields);
	}
}
