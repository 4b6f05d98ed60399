/*
 * Requests the sync-komik API, sending the newest local komik id as device_last_id.
 */
package com.dravotor.model;

import android.app.Activity;

import com.dravotor.helper.DatabaseHelper;

public class SyncKomikRequest extends BaseRequest {

	public SyncKomikRequest(Activity context) {
		super(context);
	}
	
	/**
	 * Runs inside the BaseRequest constructor; if the database cannot be opened it returns null
	 * and device_last_id is omitted.
	 */
	@Override
	protected String getDeviceLastTablePrimaryId() {
		String lastKomikId = null;
		DatabaseHelper db = new DatabaseHelper(getContext());
		if (db.open()) {			
			lastKomikId = db.getLastKomikId();
			db.close();
		}
		
		return lastKomikId;
	}
	
	@Override
	protected String getApiName() {
		return "sync-komik";
	}

}
