/*
 * Holds the client's view of the server "config" API: the JSON reply is parsed into a Config tree
 * of nested value classes and saved in SharedPreferences. Every class reads JSON with setJSON and
 * writes it back with toString, using the same keys both ways, so a saved Config can be rebuilt by
 * Config.load. Each key is read in its own try block, so a malformed key is logged and skipped
 * while the rest still load. BDBV3Model.createRequest reads the saved Config to pick its base URL,
 * so a config reply changes where all later requests go.
 */
package com.aldadex.app.dravotor.v3.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the "config" API through BDBV3Model and turns a successful reply into a Config that is
 * saved before it is returned.
 */
public class APIConfigModel extends BDBV3Model<APIConfigModel.Config> {
	
/**
 * Placement names that callers pass to Config.getAdPlacement, which compares them without regard
 * to case.
 */
public static final String AD_PLACEMENT_HOME = "home" ;
	
	public static final String AD_PLACEMENT_CORETAN = "coretan" ;
	
	public static final String AD_PLACEMENT_VIEWER = "viewer" ;
	
	public static final String AD_PLACEMENT_SHARE = "share" ;
	
	public static final String AD_PLACEMENT_SETTING = "setting" ;
	
	/**
	 * Values of an AdPlacement's "type"; AdPlacement.setJSON compares them without regard to case
	 * to pick the config subclass.
	 */
	public static final String AD_TYPE_ADMOB = "admob" ;
	
	public static final String AD_TYPE_SAMSUNG = "samsung" ;
	
	public final static String[] TESTING_DEVICES = new String[] {
	};
	
	public APIConfigModel(Context context) {
		super(context) ;
	}

	@Override
	protected String getAPI() {
		return "config" ;
	}

	/**
	 * BDBV3Model.process calls this only when the reply status is 1; saving here is what lets the
	 * next createRequest use the new "basic url".
	 */
	@Override
	protected Config onProcessResponseData(JSONObject resultData) {
		Config data = new Config() ;
		data.setJSON(resultData);
		data.save(getContext());
		return data ;
	}
	
	/**
	 * Common parent so AdPlacement.config can hold either ad network's settings.
	 */
	public static abstract class AbstractAdPlacementConfig {
		public abstract void setJSON(JSONObject object);
	}
	
	public static class SamsungAdHubConfig extends AbstractAdPlacementConfig {
		
		public String publisherId ;
		
		public int refreshRate ;
		
		/**
		 * isNull is true for both a missing key and a JSON null, so such keys leave the field as
		 * it was; a value of the wrong type is logged and skipped.
		 */
		public void setJSON(JSONObject object) {
			
			if(!object.isNull("publisher id")) {
				try {
					publisherId = object.getString("publisher id");
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.SamsungAdHubConfig - parse json failed", e);
				}
			}
			
			if(!object.isNull("refresh rate")) {
				try {
					refreshRate = object.getInt("refresh rate") ;
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.SamsungAdHubConfig - parse json failed", e);
				}
			}
		}
		
		/**
		 * Writes the same keys setJSON reads; a null publisherId becomes JSON null, and
		 * refreshRate is always written, as 0 if never set.
		 */
		@Override
		public String toString() {
			
			JSONObject object = new JSONObject();
			try {
				
				if(publisherId != null) {
					object.put("publisher id", publisherId) ;
				}else {
					object.put("publisher id", JSONObject.NULL) ;
				}
				
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.SamsungAdHubConfig - toString json failed", e);
			}
			
			try {
				object.put("refresh rate", refreshRate) ;
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.SamsungAdHubConfig - toString json failed", e);
			}
			
			String result = null ;
			try {
				// Pretty-prints with an indent of 3 spaces; the fallback is the default Object
				// string, which is not JSON.
				result = object.toString(3) ;
			}catch (JSONException e) {
				result = super.toString();
				Log.d("BDB", "APIConfigModel.AdMobConfig - toString json failed", e);
			}
			return result ;
		}
	}
	
	/**
	 * Settings for the "admob" type; only the publisher id is read.
	 */
	public static class AdMobConfig extends AbstractAdPlacementConfig {
		
		public String publisherId ;
		
		public void setJSON(JSONObject object) {
			
			if(!object.isNull("publisher id")) {
				try {
					publisherId = object.getString("publisher id");
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.AdMobConfig - parse json failed", e);
				}
			}
		}
		
		public String toString() {
			JSONObject object = new JSONObject();
			try {
				
				if(publisherId != null) {
					object.put("publisher id", publisherId) ;
				}else {
					object.put("publisher id", JSONObject.NULL) ;
				}
				
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.AdMobConfig - toString json failed", e);
			}
			
			String result = null ;
			try {
				result = object.toString(3) ;
			}catch (JSONException e) {
				result = super.toString();
				Log.d("BDB", "APIConfigModel.AdMobConfig - toString json failed", e);
			}
			return result ;
		}
	}
	
	/**
	 * One entry of the "ad placement" array, linking a screen name to an ad network and its
	 * settings.
	 */
	public static class AdPlacement {
		
		public String placement ;
		
		public String type ;
		
		public boolean active ;
		
		/**
		 * Stays null unless "type" is admob or samsung and a "config" object is present.
		 */
		public AbstractAdPlacementConfig config ;
		
		public void setJSON(JSONObject object) {
			
			if(!object.isNull("placement")) {
				try {
					
					placement = object.getString("placement") ;
					
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.AdPlacement - parse json failed", e);
				}
			}
			
			if(!object.isNull("type")) {
				try {
					
					type = object.getString("type") ;
					
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.AdPlacement - parse json failed", e);
				}
			}
			
			if(!object.isNull("active")) {
				try {
					
					active = object.getBoolean("active") ;
					
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.AdPlacement - parse json failed", e);
				}
			}
			
			// Must run after "type" is read, because the subclass is chosen from it; for example
			// type "AdMob" yields an AdMobConfig, while type "other" leaves config null and the
			// "config" object unread.
			if(!object.isNull("config") && type != null) {
				try {
					
					JSONObject configJSON = object.getJSONObject("config") ;
					
					if(type.equalsIgnoreCase(AD_TYPE_ADMOB)) {
						config = new AdMobConfig();
					}
					
					if(type.equalsIgnoreCase(AD_TYPE_SAMSUNG)) {
						config = new SamsungAdHubConfig();
					}
					
					if(config != null) {
						config.setJSON(configJSON);
					}
					
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.AdPlacement - parse json failed", e);
				}
			}
		}
		
		public String toString() {
			JSONObject object = new JSONObject();
			try {
				
				if(placement != null) {
					object.put("placement", placement) ;
				}else {
					object.put("placement", JSONObject.NULL) ;
				}
				
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.AdMobConfig - toString json failed", e);
			}
			
			try {
				
				if(type != null) {
					object.put("type", type) ;
				}else {
					object.put("type", JSONObject.NULL) ;
				}
				
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.AdMobConfig - toString json failed", e);
			}
			
			try {
				object.put("active", active) ;
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.AdMobConfig - toString json failed", e);
			}
			
			try {
				if(config != null) {
					// The child's JSON text is parsed back into an object so it nests as an object
					// and not as a quoted string.
					object.put("config", new JSONObject(config.toString())) ;
				}else {
					object.put("config", JSONObject.NULL) ;
				}
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.AdMobConfig - toString json failed", e);
			}
			
			String result = null ;
			try {
				result = object.toString(3) ;
			}catch (JSONException e) {
				result = super.toString();
				Log.d("BDB", "APIConfigModel.AdMobConfig - toString json failed", e);
			}
			return result ;
		}
	}
	
	/**
	 * Chat app settings; the field defaults stand in for any key the server leaves out.
	 */
	public static class ChatOnConfig {
		
		public boolean isEnable = true ;
		
		public String appName = "ChatON" ;
		
		public String packageName = "com.sec.chaton" ;
		
		public void setJSON(JSONObject object) {
			
			if(!object.isNull("enable")) {
				try {
					isEnable = object.getBoolean("enable") ;
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.ChatOnConfig - parse json failed", e);
				}
			}
			
			if(!object.isNull("app name")) {
				try {
					appName = object.getString("app name") ;
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.ChatOnConfig - parse json failed", e);
				}
			}
			
			if(!object.isNull("package name")) {
				try {
					packageName = object.getString("package name") ;
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.ChatOnConfig - parse json failed", e);
				}
			}
		}
		
		/**
		 * Unlike the other classes, null strings are written as the defaults, not as JSON null, so
		 * a reload never clears them.
		 */
		@Override
		public String toString() {
			JSONObject object = new JSONObject();
			try {
				
				if(appName != null) {
					object.put("app name", appName) ;
				}else {
					object.put("app name", "ChatON") ;
				}
				
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.ChatOnConfig - toString json failed", e);
			}
			
			try {
				
				if(packageName != null) {
					object.put("package name", packageName) ;
				}else {
					object.put("package name", "com.sec.chaton") ;
				}
				
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.ChatOnConfig - toString json failed", e);
			}
			
			try {
				
				object.put("enable", isEnable);
				
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.ChatOnConfig - toString json failed", e);
			}
			
			
			String result = null ;
			try {
				result = object.toString(3) ;
			}catch (JSONException e) {
				result = super.toString();
				Log.d("BDB", "APIConfigModel.ChatOnConfig - toString json failed", e);
			}
			return result ;
		}
	}
	
	/**
	 * Root of the reply, persisted as one JSON string under the "config" key of its own
	 * preferences file.
	 */
	public static class Config {
		
		public final static String FILE_NAME = "application:v3:apiconfig" ;
		
		/**
		 * Returns null only when nothing was saved; a saved string that fails to parse still
		 * yields a Config, with every field unset, including a null chatOnConfig.
		 */
		public static Config load(Context context) {
			Config config = null ;
			SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			String jsonData = prefs.getString("config", null) ;
			if(jsonData != null) {
				config = new Config();
				config.parse(jsonData);
			}
			return config ;
		}
		
		/**
		 * Empties the whole file, so load then returns null and BDBV3Model falls back to its
		 * built-in BASIC_URL.
		 */
		public void clear(Context context) {
			SharedPreferences p = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = p.edit() ;
			edit.clear();
			edit.commit();
		}
		
		private String basicUrl ;
		
		private String logoUrl ;
		
		private Notification notification ;
		
		private boolean active ;
		
		private Vector<AdPlacement> adPlacements ;
		
		private String reportMail ;
		
		private ChatOnConfig chatOnConfig ;

		/**
		 * Returns the first entry whose name matches without regard to case, e.g. "HOME" finds
		 * "home", or null when nothing matches or the list is empty.
		 */
		public AdPlacement getAdPlacement(String placement) {
			
			if(adPlacements != null && !adPlacements.isEmpty()) {
				
				for(AdPlacement p : adPlacements) {
					if(p.placement.equalsIgnoreCase(placement)) {
						return p ;
					}
				}
				
			}
			
			return null ;
		}
		
		/**
		 * Copies the Vector into a new array; an empty or absent list gives null, not an empty
		 * array, which toString writes as JSON null.
		 */
		public AdPlacement[] getAdPlacements() {
			
			AdPlacement[] list = null ;
			
			if(adPlacements != null && !adPlacements.isEmpty()) {
				list = new AdPlacement[adPlacements.size()] ;
				adPlacements.copyInto(list);
			}
			
			return list ;
		}
		
		public String getBasicUrl() {
			return basicUrl;
		}


		public String getLogoUrl() {
			return logoUrl;
		}


		public Notification getNotification() {
			return notification;
		}


		public boolean isActive() {
			return active;
		}


		public String getReportMail() {
			return reportMail;
		}
		
		public ChatOnConfig getChatOnConfig() {
			return chatOnConfig ;
		}


		/**
		 * Malformed text is logged and leaves this object as it was.
		 */
		public void parse(String jsonString) {
			
			try {
				JSONObject object = new JSONObject(jsonString) ;
				this.setJSON(object);
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
			}
		}
		
		/**
		 * Stores the toString output; commit writes synchronously before returning.
		 */
		public void save(Context context) {
			SharedPreferences p = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = p.edit() ;
			edit.putString("config", this.toString());
			edit.commit() ;
		}
		
		/**
		 * Each key is read on its own, and a missing or null key keeps the field's earlier value.
		 */
		public void setJSON(JSONObject object) {
			
			if(!object.isNull("basic url")) {
				try {
					basicUrl = object.getString("basic url");
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
				}
			}
			
			if(!object.isNull("logo url")) {
				try {
					logoUrl = object.getString("logo url");
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
				}
			}
			
			if(!object.isNull("notification")) {
				 try {
					 JSONObject noteJSON = object.getJSONObject("notification") ;
					 notification = new Notification();
					 notification.setJSONObject(noteJSON);
				 }catch (JSONException e) {
					 Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
				}				
			}
			
			if(!object.isNull("active")) {
				 try {
					 active = object.getBoolean("active");
				 }catch (JSONException e) {
					 Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
				}				
			}
			
			if(!object.isNull("report mail")) {
				 try {
					 reportMail = object.getString("report mail");
				 }catch (JSONException e) {
					 Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
				}				
			}
			
			// Every branch leaves chatOnConfig set, falling back to a fresh default ChatOnConfig
			// when the key is absent or not an object, so getChatOnConfig is non-null after this
			// method.
			if(!object.isNull("chaton api")) {
				 try {
					 chatOnConfig = new ChatOnConfig();
					 chatOnConfig.setJSON(object.getJSONObject("chaton api"));
				 }catch (JSONException e) {
					 chatOnConfig = new ChatOnConfig();
					 Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
				}				
			}else {
				chatOnConfig = new ChatOnConfig();
			}
			
			// Rows are appended to any list already built, and the Vector is made only at the
			// first row, so an empty array leaves it null; a bad row ends the loop but keeps the
			// rows before it.
			if(!object.isNull("ad placement")) {
				try {
					
					JSONArray rows = object.getJSONArray("ad placement") ;
					
					for(int i = 0 ; i < rows.length() ; i++) {
						
						JSONObject obj = rows.getJSONObject(i) ;
						
						AdPlacement ad = new AdPlacement();
						ad.setJSON(obj);
						
						if(adPlacements == null) {
							adPlacements = new Vector<APIConfigModel.AdPlacement>() ;
						}
						adPlacements.add(ad) ;
					}
					
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
				}
			}
		}
		
		/**
		 * Writes every key setJSON reads, so save followed by load rebuilds an equal Config.
		 */
		public String toString() {
			JSONObject object = new JSONObject();
			
			try {
				
				if(getBasicUrl() != null) {
					object.put("basic url", getBasicUrl());
				}else {
					object.put("basic url", JSONObject.NULL);
				}
				
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
			}
			
			try {
				if(getLogoUrl() != null) {
					object.put("logo url", getLogoUrl());
				}else {
					object.put("logo url", JSONObject.NULL);
				}
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
			}
			
			try {
				Notification note = getNotification() ;
				if(note != null) {
					// The nested toString text is parsed again so it is stored as an object.
					object.put("notification", new JSONObject(note.toString()) ) ;
				}else {
					object.put("notification", JSONObject.NULL);
				}
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
			}
			
			try {
				object.put("active", isActive());				
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
			}
			
			try {
				if(getReportMail() != null) {
					object.put("report mail", getReportMail());
				}else {
					object.put("report mail", JSONObject.NULL);
				}
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
			}
			
			try {
				
				if(getChatOnConfig() != null) {
					object.put("chaton api", new JSONObject(getChatOnConfig().toString()));
				}else {
					object.put("chaton api", JSONObject.NULL);
				}
				
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
			}

			try {
				
				// A null array is written as JSON null, which setJSON skips on reload.
				AdPlacement[] ps = getAdPlacements() ;
				
				if(ps != null) {
					JSONArray adArray = new JSONArray() ;
				
					for(AdPlacement a : ps) {
						JSONObject obj = new JSONObject(a.toString()) ;
						adArray.put(obj) ;
					}				
					object.put("ad placement", adArray);
				}else {
					object.put("ad placement", JSONObject.NULL);
				}
			
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.Config - parse json failed", e);
			}
			
			String result = null ;
			try {
				result = object.toString(3) ;
			}catch (JSONException e) {
				result = super.toString();
				Log.d("BDB", "APIConfigModel.Config - toString json failed", e);
			}
			
			return result ;
		}
	}
	
	/**
	 * Message block of the config reply; only "message" is read and written.
	 */
	public static class Notification {
		
		private String message ;
		
		public String getMessage() {
			return message;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * Malformed text is logged and the message is left unchanged.
		 */
		public void parse(String json) {
			
			try {
				
				JSONObject obj = new JSONObject(json) ;
				setJSONObject(obj);
				
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.Notification - parse json failed", e);
			}
		}
		
		public void setJSONObject(JSONObject obj) {
			if(!obj.isNull("message")) {
				try {
					setMessage(obj.getString("message"));
				}catch (JSONException e) {
					Log.d("BDB", "APIConfigModel.Notification - parse json failed", e);
				}
			}
		}
		
		/**
		 * Writes a null message as JSON null, so setJSONObject leaves the field unset on reload.
		 */
		public String toString() {
			
			JSONObject object = new JSONObject();
			try {
				
				if(getMessage() != null) {
					object.put("message", getMessage());
				}else {
					object.put("message", JSONObject.NULL);
				}
				
			}catch (JSONException e) {
				Log.d("BDB", "APIConfigModel.Notification - toString json failed", e);
			}
			
			String result = null ;
			try {
				result = object.toString(3) ;
			}catch (JSONException e) {
				result = super.toString();
				Log.d("BDB", "APIConfigModel.Notification - toString json failed", e);
			}
			return result ;
			
		}
	}

}
