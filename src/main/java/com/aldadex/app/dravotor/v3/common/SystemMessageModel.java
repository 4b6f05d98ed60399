/*
 * Turns a response object that holds a "system" entry into a SystemMessage, and hides a message
 * marked once if its id matches the last one stored. The last once message is kept under key
 * "config" in its own preferences file. toString writes it in the same {"system": {...}} shape
 * that setJSON reads, so save and load round-trip.
 */
package com.aldadex.app.dravotor.v3.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessageModel extends BDBV3Model<SystemMessageModel.SystemMessage>{

	public SystemMessageModel(Context context) {
		super(context);
	}

	@Override
	protected String getAPI() {
		return "system";
	}

	/**
	 * Returns null when the response has no "system" object. The stored message is read before the
	 * new one is saved, otherwise it would always match itself; a suppressed message is still
	 * saved. Example: stored id "a1" and incoming once id "A1" give null, because ids are compared
	 * ignoring case. Messages without once are returned and never saved.
	 */
	@Override
	protected SystemMessage onProcessResponseData(JSONObject obj) {
		SystemMessage sMsg = new SystemMessage();
		sMsg.setJSON(obj);
		
		if(sMsg.isNull()) {
			sMsg = null;
		} else if(sMsg.isOnce()) {
			SystemMessage loadedMsg = SystemMessage.load(getContext());
			sMsg.save(getContext());
			if(loadedMsg != null &&
				loadedMsg.getId() != null &&
				sMsg.getId() != null) {
				if(loadedMsg.getId().equalsIgnoreCase(sMsg.getId())) {
					sMsg = null;
				}
			}
		}
		
		return sMsg;
	}

	public static class SystemMessage {
		public static final String FILE_NAME = "application:v3:system-message";
		
		/**
		 * Returns null when nothing has been saved; unreadable config is logged and leaves the
		 * fields at their defaults.
		 */
		public static final SystemMessage load(Context context) {
			SystemMessage sMesg = null;
			
			SharedPreferences p = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			String config = p.getString("config", null);
			if(config != null) {
				sMesg = new SystemMessage();
				sMesg.parse(config);
			}
			
			return sMesg;
		}
		
		
		private String id;
		private String message;
		private boolean once;
		
		/**
		 * True when the source object had no usable "system" object.
		 */
		private boolean isNull;
		
		/**
		 * Works on the shared file, not on this instance, so it removes the stored message for
		 * every reader.
		 */
		public void clear(Context context) {
			SharedPreferences p = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = p.edit();
			edit.clear();
			edit.commit();
		}
		
		public String getId() {
			return id;
		}

		public String getMessage() {
			return message;
		}

		public boolean isNull() {
			return isNull;
		}

		public boolean isOnce() {
			return once;
		}
		
		public void parse(String config) {
			try {
				JSONObject obj = new JSONObject(config);
				setJSON(obj);
			} catch (JSONException e) {
				Log.d("BDB", "SystemMessage - parse json failed", e);
			}
		}
		
		public void save(Context context) {
			SharedPreferences p = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = p.edit();
			edit.putString("config", toString());
			edit.commit();
		}
		
		public void setId(String id) {
			this.id = id;
		}

		/**
		 * Fields whose keys are absent or JSON null keep their current values; a "system" value
		 * that is not an object counts as missing.
		 */
		public void setJSON(JSONObject obj) {
			if(obj != null) {
				JSONObject sObj = null;
				if(!obj.isNull("system")) {
					try {
						sObj = obj.getJSONObject("system");
					} catch (JSONException e) {}
				}
				if(sObj == null) {
					isNull = true;
				} else {
					isNull = false;
					if(!sObj.isNull("id")) {
						try {
							setId(sObj.getString("id"));
						} catch (JSONException e) {}
					}
					if(!sObj.isNull("message")) {
						try {
							setMessage(sObj.getString("message"));
						} catch (JSONException e) {}
					}
					if(!sObj.isNull("once")) {
						try {
							setOnce(sObj.getBoolean("once"));
						} catch (JSONException e) {}
					}
				}
			}
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setOnce(boolean once) {
			this.once = once;
		}
		
		@Override
		public String toString() {
			String result = null;
			
			JSONObject localObj = new JSONObject();
			
			try {
				if(getId() != null) {
					localObj.put("id", getId());
				} else {
					// Nulls are written as JSON null, so setJSON skips them on reload instead of
					// reading them as text.
					localObj.put("id", JSONObject.NULL);
				}
			} catch (JSONException e) {
				Log.d("BDB", "SystemMessage - parse json failed", e);
			}
			
			try {
				if(getMessage() != null) {
					localObj.put("message", getMessage());
				} else {
					localObj.put("message", JSONObject.NULL);
				}
			} catch (JSONException e) {
				Log.d("BDB", "SystemMessage - parse json failed", e);
			}
			
			try {
				localObj.put("once", isOnce());
			} catch (JSONException e) {
				Log.d("BDB", "SystemMessage - parse json failed", e);
			}
			
			try {
				JSONObject sObj = new JSONObject();
				sObj.put("system", localObj);
				result = sObj.toString(3);
			} catch (JSONException e) {
				Log.d("BDB", "SystemMessage - toString json failed", e);
				result = super.toString();
			}
			
			return result;
		}
	}
}
