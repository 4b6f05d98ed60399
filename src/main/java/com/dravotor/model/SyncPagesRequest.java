/*
 * Requests the sync-pages API, sending the last local komik pages id as device_last_id.
 */
package com.dravotor.model;

import android.app.Activity;

import com.dravotor.helper.DatabaseHelper;

public class SyncPagesRequest extends BaseRequest {

	public SyncPagesRequest(Activity context) {
		super(context);
	}
	
	/**
	 * Opens the database during construction and closes it after the read; a failed open yields
	 * null, which omits device_last_id.
	 */
	@Override
	protected String getDeviceLastTablePrimaryId() {
		String primaryId = null;
		DatabaseHelper db = new DatabaseHelper(getContext());
		if (db.open()) {
			primaryId = db.getLastKomikPagesId();
			db.close();
		}
		return primaryId;
	}
	
	@Override
	protected String getApiName() {
		return "sync-pages";
	}

}
