/*
 * Keeps two small private preference stores, one a semicolon-separated list of read komik ids and
 * the other an image-optimized flag. It also sends Google Analytics events, screen views and
 * timings through the tracker held by BDBApplication.
 */
package com.dravotor.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dravotor.BDBApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CommonHelper {
	public static boolean clearReadKomiks(Context context) {
		// Clears the whole preferences file, not just the read_komik key, and returns whether the
		// commit succeeded.
		SharedPreferences sp = context.getSharedPreferences("common_helper:read_komiks_id", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.clear();
		return edit.commit();
	}
	
	/**
	 * Helper to hit google analytics event
	 * 
	 * @param activity
	 * @param category
	 * @param action
	 * @param label
	 */
	public static void gaHitEvent(Activity activity, String category, String action, String label) {
		Tracker t = BDBApplication.getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}

	/**
	 * Helper to hit google analytics screen
	 * 
	 * @param activity
	 * @param screenName
	 */
	public static void gaHitScreen(Activity activity, String screenName) {
		Tracker t = BDBApplication.getTracker();
		// The screen name stays set on the tracker, so later hits sent through it also carry this
		// name.
		t.setScreenName(screenName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Helper to hit Google Analytics timing
	 * 
	 * @param activity
	 * @param category
	 * @param timeMillis
	 * @param variable
	 * @param ref
	 */
	public static void gaHitTiming(Activity activity, String category, long timeMillis, String variable, String ref) {
		Tracker t = BDBApplication.getTracker();
		// The ref argument is sent as the timing label.
		t.send(new HitBuilders.TimingBuilder().setCategory(category).setValue(timeMillis).setVariable(variable)
				.setLabel(ref).build());
	}

	public static boolean getFlagImageOptimized(Context context) {
		SharedPreferences sp = context.getSharedPreferences("common_helper:flag_image_optimized",
				Context.MODE_PRIVATE);
		// Defaults to false until setFlagImageOptimized has stored a value.
		return sp.getBoolean("flag", false);
	}

	public static ArrayList<String> getReadKomiks(Context context) {
		SharedPreferences sp = context.getSharedPreferences("common_helper:read_komiks_id", Context.MODE_PRIVATE);
		String savedKomiksId = sp.getString("read_komik", null);
		if (savedKomiksId != null) {
			ArrayList<String> list = new ArrayList<String>();
			// A stored "12;7;12" yields [12, 7, 12]: the order is kept and duplicates stay.
			StringTokenizer tokens = new StringTokenizer(savedKomiksId, ";");
			while (tokens.hasMoreElements()) {
				String komikId = tokens.nextToken();
				list.add(komikId);
			}
			// When nothing is stored, or the stored text is empty or holds only separators such as
			// ";;", there are no tokens, and null is returned instead of an empty list.
			if (!list.isEmpty()) {
				return list;
			}
		}
		return null;
	}

	public static boolean hitReadKomik(Context context, String komikId) {
		SharedPreferences sp = context.getSharedPreferences("common_helper:read_komiks_id", Context.MODE_PRIVATE);
		String savedKomiksId = sp.getString("read_komik", null);
		// Every call appends, so reading the same komik twice stores its id twice, and an id that
		// contains ";" is read back as two ids.
		if (savedKomiksId != null) {
			StringBuffer buf = new StringBuffer(savedKomiksId);
			buf.append(";").append(komikId);
			savedKomiksId = buf.toString();
		} else {
			savedKomiksId = komikId;
		}
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("read_komik", savedKomiksId);
		// commit writes synchronously and returns false if the write fails.
		return edit.commit();
	}

	public static void setFlagImageOptimized(Context context, boolean flag) {
		SharedPreferences sp = context.getSharedPreferences("common_helper:flag_image_optimized",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("flag", flag);
		editor.commit();
	}
}
