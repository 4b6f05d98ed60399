/*
 * Maps each response object of the "update" API to a Komik, and keeps the last update id as a
 * string under key "update" in its own preferences file.
 */
package com.aldadex.app.dravotor.v3.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldadex.app.dravotor.v3.ds.Komik;

import org.json.JSONObject;

public class UpdateModel extends BDBV3Model<Komik>{
	public static final String FILE_NAME = "application:v3:update";
	
	/**
	 * Returns null until setLastUpdateId has stored a value.
	 */
	public static final String getLastUpdateId(Context context) {
		String result = null;
		
		SharedPreferences p = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		result = p.getString("update", null);
		
		return result;
	}
	
	public static final void setLastUpdateId(Context context, String updateId) {
		SharedPreferences p = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putString("update", updateId);
		edit.commit();
	}

	public UpdateModel(Context context) {
		super(context);
	}

	@Override
	protected String getAPI() {
		return "update";
	}

	/**
	 * Fields missing from obj stay at the Komik defaults.
	 */
	@Override
	protected Komik onProcessResponseData(JSONObject obj) {
		Komik objKomik = new Komik();
		objKomik.setJSONObject(obj);
		return objKomik;
	}

}
