/*
 * Holds one comic's metadata and its pages. setJSONObject reads a JSON object field by field and
 * toString writes the same keys back, so KomikModel can store a Komik as text and rebuild it. The
 * thumbnail bitmap and the formatted date are not written; the date is rebuilt from "published" on
 * reload. Each field is read in its own try, so one bad value is logged and the rest still load.
 */
package com.aldadex.app.dravotor.v3.ds;

import android.graphics.Bitmap;
import android.util.Log;

import com.aldadex.app.dravotor.util.DravoTorUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Komik {
	private String id;
	private String title;
	private String subtitle;
	private String volume;
	private String thumbUrl;
	private String thumbWebsiteUrl;
	/**
	 * Set only at runtime; never read from or written to JSON.
	 */
	private Bitmap thumbImage;
	private String share;
	private String description;
	private String author;
	private boolean featured;
	private boolean latest;
	private String publishedDateRaw;
	private String publishedDate;
	private int totalPage;
	
	/**
	 * Null until the first addPage; getPages and toString treat null as no pages.
	 */
	private Vector<KomikPage> vPage;
	
	public void addPage(KomikPage page) {
		if(vPage == null) {
			vPage = new Vector<KomikPage>();
		}
		vPage.addElement(page);
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Returns null rather than an empty array when no page was added.
	 */
	public KomikPage[] getPages() {
		KomikPage[] result = null;
		if(vPage != null) {
			result = new KomikPage[vPage.size()];
			vPage.copyInto(result);
		}
		return result;
	}
	
	public String getPublishedDate() {
		return publishedDate;
	}
	
	public String getPublishedDateRaw() {
		return publishedDateRaw;
	}
	
	public String getShare() {
		return share;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public Bitmap getThumbImage() {
		return thumbImage;
	}
	
	public String getThumbUrl() {
		return thumbUrl;
	}
	
	public String getThumbWebsiteUrl() {
		return thumbWebsiteUrl;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getTotalPage() {
		return totalPage;
	}
	
	public String getVolume() {
		return volume;
	}
	
	public boolean isFeatured() {
		return featured;
	}
	
	public boolean isLatest() {
		return latest;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setFeatured(boolean featured) {
		this.featured = featured;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Keys that are absent or JSON null leave the field as it was, so calling this on a filled
	 * object overwrites only what obj carries. A null obj changes nothing.
	 */
	public void setJSONObject(JSONObject obj) {
		if(obj != null) {
			try {
				if(!obj.isNull("id")) {
					setId(obj.getString("id"));
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}

			try {
				if(!obj.isNull("title")) {
					setTitle(obj.getString("title"));
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
			try {
				if(!obj.isNull("subtitle")) {
					setSubtitle(obj.getString("subtitle"));
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
			try {
				if(!obj.isNull("volume")) {
					setVolume(obj.getString("volume"));
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
			try {
				if(!obj.isNull("author")) {
					setAuthor(obj.getString("author"));
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
			try {
				if(!obj.isNull("description")) {
					setDescription(obj.getString("description"));
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
			try {
				if(!obj.isNull("published")) {
					setPublishedDateRaw(obj.getString("published"));
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
			try {
				if(!obj.isNull("share")) {
					setShare(obj.getString("share"));
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
			// Only the string "1" sets true; "0", "true" or any other value sets false.
			try {
				if(!obj.isNull("featured")) {
					if(obj.getString("featured").equalsIgnoreCase("1")) {
						setFeatured(true);
					} else {
						setFeatured(false);
					}
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
			try {
				if(!obj.isNull("latest")) {
					if(obj.getString("latest").equalsIgnoreCase("1")) {
						setLatest(true);
					} else {
						setLatest(false);
					}
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
			try {
				if(!obj.isNull("thumb")) {
					setThumbUrl(obj.getString("thumb"));
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
			try {
				if(!obj.isNull("thumb website")) {
					setThumbWebsiteUrl(obj.getString("thumb website"));
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
			try {
				if(!obj.isNull("total page")) {
					setTotalPage(obj.getInt("total page"));
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
			// Pages are appended, not replaced, so reading the same object twice doubles the page
			// list. If element 3 fails, pages 0 to 2 stay added.
			try {
				if(!obj.isNull("pages")) {
					JSONArray arr = obj.getJSONArray("pages");
					for(int i = 0; i < arr.length(); i++) {
						JSONObject pObj = arr.getJSONObject(i);
						KomikPage p = new KomikPage();
						p.setJSONObject(pObj);
						addPage(p);
					}
				}
			} catch (JSONException e) {
				Log.d("BDB", "Komik - set json object");
			}
			
		}
	}
	
	public void setLatest(boolean latest) {
		this.latest = latest;
	}
	
	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}
	
	/**
	 * Every raw set also recomputes publishedDate, so a value given to setPublishedDate directly
	 * is replaced on the next raw set.
	 */
	public void setPublishedDateRaw(String publishedDate) {
		this.publishedDateRaw = publishedDate;
		setPublishedDate(DravoTorUtil.dateFormatter(publishedDate));
	}
	
	public void setShare(String share) {
		this.share = share;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setThumbImage(Bitmap thumbImage) {
		this.thumbImage = thumbImage;
	}
	
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
	
	public void setThumbWebsiteUrl(String thumbWebsiteUrl) {
		this.thumbWebsiteUrl = thumbWebsiteUrl;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
	
	public void setVolume(String volume) {
		this.volume = volume;
	}
	
	/**
	 * Null fields are left out; featured and latest are always written as "1" or "0".
	 */
	public String toString() {
		String result = null;
		
		try {
			JSONObject obj = new JSONObject();
			if(getId() != null) {
				obj.put("id", getId());
			}
			if(getTitle() != null) {
				obj.put("title", getTitle());
			}
			if(getSubtitle() != null) {
				obj.put("subtitle", getSubtitle());
			}
			if(getVolume() != null) {
				obj.put("volume", getVolume());
			}
			if(getAuthor() != null) {
				obj.put("author", getAuthor());
			}
			if(getDescription() != null) {
				obj.put("description", getDescription());
			}
			if(getPublishedDateRaw() != null) {
				obj.put("published", getPublishedDateRaw());
			}
			if(getShare() != null) {
				obj.put("share", getShare());
			}
			if(isFeatured()) {
				obj.put("featured", "1");
			} else {
				obj.put("featured", "0");
			}
			if(isLatest()) {
				obj.put("latest", "1");
			} else {
				obj.put("latest", "0");
			}
			if(getThumbUrl() != null) {
				obj.put("thumb", getThumbUrl());
			}
			if(getThumbWebsiteUrl() != null) {
				obj.put("thumb website", getThumbWebsiteUrl());
			}
			// A total of 0 or less is omitted, so on reload totalPage stays at its default of 0.
			if(getTotalPage() > 0) {
				obj.put("total page", getTotalPage());
			}
			KomikPage[] pages = getPages();
			if(pages != null && pages.length > 0) {
				JSONArray arr = new JSONArray();
				for(int i = 0; i < pages.length; i++) {
					// Each page goes through its own toString and is parsed back, so it nests as
					// an object rather than a string.
					arr.put(new JSONObject(pages[i].toString()));
				}
				obj.put("pages", arr);
			}
			
			result = obj.toString(3);
		} catch (JSONException e) {
			Log.d("BDB", "Komik - toString()");
			result = super.toString();
		}
		
		return result;
	}
}
