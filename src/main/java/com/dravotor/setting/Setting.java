/*
 * Holds the updater flag, image size and cache mode, and persists them as one indented JSON string
 * under the setting key of a private preferences file. load returns null when there is no context
 * or no stored string, and callers then fall back to a new instance holding the defaults. parse
 * and setJSON lay stored values over those defaults. toString produces the JSON that save writes
 * and that the feedback mail embeds.
 */
package com.dravotor.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting {
	public static final String FILE_NAME = "application:v3:setting";
	
	/**
	 * Cache modes are plain ints; setCacheMode and setJSON accept any int without checking it
	 * against these three.
	 */
	public static final int CACHE_MODE_SAVE = 0;
	public static final int CACHE_MODE_DESTROY_ON_CLOSE = 1;
	public static final int CACHE_MODE_DONT_SAVE = 2;
	
	public static final String SIZE_LARGE = "large";
	public static final String SIZE_MEDIUM = "medium";
	public static final String SIZE_SMALL = "small";
	
	private boolean updaterOn;
	private String imageSetting;
	private int cacheMode;
	
	public static Setting load(Context context) {
		Setting setting = null;
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			String json = prefs.getString("setting", null);
			if (json != null) {
				setting = new Setting();
				setting.parse(json);
			}
		}
		
		return setting;
	}
	
	public Setting() {
		updaterOn = true;
		imageSetting = SIZE_LARGE;
		cacheMode = CACHE_MODE_SAVE;
	}
	
	public int getCacheMode() {
		return cacheMode;
	}
	
	public String getImageSetting() {
		return imageSetting;
	}
	
	public boolean isUpdaterOn() {
		return updaterOn;
	}
	
	/**
	 * Invalid JSON is logged and ignored, leaving every field at its current value.
	 */
	public void parse(String jsonString) {
		try {
			JSONObject obj = new JSONObject(jsonString);
			setJSON(obj);
		} catch (JSONException e) {
			Log.d("BDB", "Setting - failed parse", e);
		}
	}
	
	public void save(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("setting", toString());
		// commit writes synchronously, so a load right after save reads the new string.
		edit.commit();
	}
	
	public void setCacheMode(int cacheMode) {
		this.cacheMode = cacheMode;
	}
	
	public void setImageSetting(String imageSetting) {
		this.imageSetting = imageSetting;
	}
	
	/**
	 * Each key is read on its own: a missing or JSON-null key keeps the current value, and a value
	 * of the wrong type is logged and skipped without affecting the other keys.
	 */
	public void setJSON(JSONObject obj) {
		if (!obj.isNull("updater")) {
			try {
				setUpdaterOn(obj.getBoolean("updater"));
			} catch (JSONException e) {
				Log.d("BDB", "Setting - failed parse ", e);
			}
		}
		
		if (!obj.isNull("cache mode")) {
			try {
				setCacheMode(obj.getInt("cache mode"));
			} catch (JSONException e) {
				Log.d("BDB", "Setting - failed parse ", e);
			}
		}
		
		if (!obj.isNull("image setting")) {
			try {
				setImageSetting(obj.getString("image setting"));
			} catch (JSONException e) {
				Log.d("BDB", "Setting - failed parse ", e);
			}
		}
	}
	
	public void setUpdaterOn(boolean updaterOn) {
		this.updaterOn = updaterOn;
	}
	
	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("updater", isUpdaterOn());
		} catch (JSONException e) {
			Log.d("BDB", "Setting - failed toString()", e);
		}
		try {
			obj.put("cache mode", getCacheMode());
		} catch (JSONException e) {
			Log.d("BDB", "Setting - failed toString()", e);
		}
		try {
			obj.put("image setting", getImageSetting());
		} catch (JSONException e) {
			Log.d("BDB", "Setting - failed toString()", e);
		}
		
		String s;
		try {
			// Indents nested output by 3 spaces; if serialising fails it falls back to
			// Object.toString.
			s = obj.toString(3);
		} catch (JSONException e) {
			Log.d("BDB", "Setting - failed construct json", e);
			s = super.toString();
		}
		return s;
	}
}
