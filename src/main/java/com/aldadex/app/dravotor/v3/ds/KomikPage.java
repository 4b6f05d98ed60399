/*
 * Holds one page's id and URLs. setJSONObject reads them and toString writes them back with the
 * keys "page id", "thumb", "thumb website" and "image", so Komik can nest pages and rebuild them.
 * The image bitmap is set at runtime and never serialized.
 */
package com.aldadex.app.dravotor.v3.ds;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class KomikPage {	
	private String id;
	private String thumbUrl;
	private String thumbWebsiteUrl;
	private String imageUrl;
	private Bitmap image;
	
	public String getId() {
		return id;
	}
	
	public void setImage(Bitmap image) {
		this.image = image;
	}
	
	public Bitmap getImage() {
		return image;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getThumbUrl() {
		return thumbUrl;
	}
	
	public String getThumbWebsiteUrl() {
		return thumbWebsiteUrl;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	/**
	 * There is no null check, so obj must be non-null. Keys that are absent or JSON null keep
	 * their current values, and each key is read in its own try, so one failure does not stop the
	 * rest.
	 */
	public void setJSONObject(JSONObject obj) {
		try {
			if(!obj.isNull("page id")) {
				setId(obj.getString("page id"));
			}
		} catch (JSONException e) {
			Log.d("BDB", "KomikPage - failed setJSONObject");
			System.out.println("JSONObject.getString() thrown exception : " + e.toString());
		}
		
		try {
			if(!obj.isNull("thumb")) {
				setThumbUrl(obj.getString("thumb"));
			}
		} catch (JSONException e) {
			Log.d("BDB", "KomikPage - failed setJSONObject");
			System.out.println("JSONObject.getString() thrown exception : " + e.toString());
		}
		
		try {
			if(!obj.isNull("thumb website")) {
				setThumbWebsiteUrl(obj.getString("thumb website"));
			}
		} catch (JSONException e) {
			Log.d("BDB", "KomikPage - failed setJSONObject");
			System.out.println("JSONObject.getString() thrown exception : " + e.toString());
		}
		
		try {
			if(!obj.isNull("image")) {
				setImageUrl(obj.getString("image"));
			}
		} catch (JSONException e) {
			Log.d("BDB", "KomikPage - failed setJSONObject");
			System.out.println("JSONObject.getString() thrown exception : " + e.toString());
		}
	}
	
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
	
	public void setThumbWebsiteUrl(String thumbWebsiteUrl) {
		this.thumbWebsiteUrl = thumbWebsiteUrl;
	}
	
	/**
	 * Null fields are omitted. On failure this falls back to Object.toString, which is not JSON,
	 * so the Komik.toString that parses it would then fail as a whole.
	 */
	public String toString() {
		String result = null;
		
		try {
			JSONObject obj = new JSONObject();
			
			if(getId() != null) {
				obj.put("page id", getId());
			}
			if(getThumbUrl() != null) {
				obj.put("thumb", getThumbUrl());
			}
			if(getThumbWebsiteUrl() != null) {
				obj.put("thumb website", getThumbWebsiteUrl());
			}
			if(getImageUrl() != null) {
				obj.put("image", getImageUrl());
			}
			
			result = obj.toString(3);
		} catch (JSONException e) {
			Log.d("BDB", "KomikPage - failed toString");
			System.out.println("Komik Page encode JSON error : " + e.toString());
			result = super.toString();
		}
		
		return result;
	}
		
}
