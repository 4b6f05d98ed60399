package com.aldadex.app.dravotor.v3.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the 20 most recent log entries as a JSON array in its own preferences file, as well as
 * writing them to logcat.
 */
public class Logger {
	private static final String FILENAME = "application:v3:logger";
	
	//log
	public static void d(Context 	context, 
						 String 	message, 
						 Exception	e) {
		//debug log
		Log.d("BDB", message, e);
		//saved preferences
		SharedPreferences p = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		//JSON local data
		String json = p.getString("logger", null);
		//JSON local object
		JSONArray objLocal = null;
		//if loaded local data
		if(json != null) {
			// Unreadable stored data is dropped and the log starts over from empty.
			try {
				//set json local object
				objLocal = new JSONArray(json);
			} catch (JSONException e2) {}
		}
		//if failed loaded local data
		//create json local object as new instance
		if(objLocal == null) {
			objLocal = new JSONArray();
		}
		//if log is full
		//remove oldest log
		if(objLocal.length() >= 20) {
			//temp json
			Vector<JSONObject> vJSON = new Vector<JSONObject>();
			try {
				//for each json object
				for(int i = 0; i < objLocal.length(); i++) {
					//remove oldest json
					if(i != 0) {
						vJSON.addElement(objLocal.getJSONObject(i));
					}
				}
				//create new local object from temp
				objLocal = new JSONArray(vJSON);
			} catch (JSONException e2) {}
		}
		//add new log to local object
		try {
			JSONObject objLog = new JSONObject();
			// The time is stored as the default Date text, so it is readable but not meant to be
			// sorted or parsed.
			objLog.put("time", new Date(System.currentTimeMillis()).toString());
			objLog.put("message", message);
			if(e != null) {
				objLog.put("exception", e.toString());
			}
			objLocal.put(objLog);
		} catch (JSONException e2) {}
		//save local object to local storage
		SharedPreferences.Editor edit = p.edit();
		try {
			edit.putString("logger", objLocal.toString(3));
		} catch (JSONException e1) {}
		edit.commit();
	}
	
	public static String load(Context context) {
		SharedPreferences p = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		return p.getString("logger", null);
	}
	
	public static void clear(Context context) {
		SharedPreferences p = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		p.edit().clear().commit();
	}
}
