/*
 * Holds one comic's metadata, reads it from a JSON object with parse, and writes it back through
 * toString using the same keys, so one's output can feed the other. Missing fields in parse keep
 * their old values, and pages found in the JSON are appended to the page list. Either fetch method
 * loads the thumbnail bitmap in the background, stores it, updates the loading and done flags, and
 * notifies the registered callback. The isLoading flag is shared by both fetch paths, so only one
 * load can be started at a time.
 */
package com.dravotor.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dravotor.dev.BDBLog;
import com.dravotor.helper.ImageHelper;
import com.aldadex.app.dravotor.v3.common.GlobalRunnablePooler;

import java.util.Vector;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Komik {

	/**
	 * parse reads the id under this key, and toString writes the same "id" string literally.
	 */
	public final static String PRIMARY_KEY = "id";
	public final static String TABLE_NAME = "t_komik";

	@Setter
	@Getter
	private String author;
	@Setter
	@Getter
	private String dateAdded;
	@Setter
	@Getter
	private String dateModified;
	@Setter
	@Getter
	private String datePublished;
	@Setter
	@Getter
	private String description;
	@Setter
	@Getter
	private String id;
	@Setter
	@Getter
	private String localThumbnailUrl;

	@Setter
	@Getter
	private String remoteThumbnailUrl;
	@Setter
	@Getter
	private String shareUrl;
	@Setter
	@Getter
	private String subtitle;
	@Getter
	@Setter
	private Bitmap thumbnail;
	@Getter
	@Setter
	private String title;
	@Getter
	@Setter
	private String type;
	@Getter
	@Setter
	private String volume;

	/**
	 * Told when a thumbnail fetch finishes; when null, the fetch still stores its result but no
	 * one is notified.
	 */
	private ThumbnailLoaderCallback thumbnailLoaderCallback;

	/**
	 * Stays null until the first addPage, so getPages returns null rather than an empty vector
	 * when no pages were parsed.
	 */
	private Vector<KomikPages> pages;
	@Getter
	@Setter
	private boolean featured;
	@Getter
	@Setter
	private boolean active;
	@Getter
	@Setter
	private boolean read;

	/**
	 * True from the start of a fetch until its result is stored; both fetch methods do nothing
	 * while it is set.
	 */
	private boolean isLoading = false;
	/**
	 * Reset when a fetch starts and set when it ends, whether or not a bitmap came back.
	 */
	private boolean isDownloadImageDone;

	/**
	 * The load runs on an AsyncTask worker thread and the result is applied in onPostExecute on
	 * the main thread. A call made while a load is running is dropped, even with a different
	 * width.
	 */
	public void fetchThumbnail(Context context, int availableWidth) {
		if (!isLoading) {

			AsyncTask<Object, Long, Bitmap> task = new AsyncTask<Object, Long, Bitmap>() {

				@SuppressWarnings("null")
				@Override
				protected Bitmap doInBackground(Object... params) {
					// The casts depend on the argument order passed to execute below: context,
					// this Komik, then the width boxed as an Integer.
					return ImageHelper.loadThumbnail((Context) params[0], (Komik) params[1], (Integer) params[2]);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					// A null result is stored as well, which makes isDownloadThumbnailError report
					// true.
					thumbnail = result;
					isLoading = false;
					isDownloadImageDone = true;

					if (getThumbnailLoaderCallback() != null) {
						getThumbnailLoaderCallback().thumbnailReceived();
					}
				}
			};

			// The flags are set before execute, so a call made right after this one already sees
			// isLoading and is skipped.
			isLoading = true;
			isDownloadImageDone = false;
			task.execute(context, this, availableWidth);
		}
	}
	
	/**
	 * Pooled variant: the runnable uses the context and width it was made with, so a later call
	 * cannot change them under it. While loading, later calls keep the first context and width.
	 */
	public void fetchThumbnail2(final Context context, final int availableWidth) {
		if (!isLoading) {
			
			Runnable fetchRun = new Runnable() {
				
				@Override
				public void run() {
					// This runs on a pool thread, so thumbnail and the flags are written off the
					// main thread.
					thumbnail = ImageHelper.loadThumbnail(context, Komik.this, availableWidth);
					BDBLog.d("done fetch thumb from remote! check data : " + Komik.this);
					isLoading = false;
					isDownloadImageDone = true;
					
					// The callback is posted to the UI thread only for an Activity context; with
					// any other context the flags still update but no callback runs.
					if(context instanceof Activity) {
						((Activity) context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (getThumbnailLoaderCallback() != null) {
									getThumbnailLoaderCallback().thumbnailReceived();
								}								
							}
						});
					}
					
					// Inside this run method, this is the runnable itself and not the Komik, so
					// the finished task takes itself out of the pool.
					GlobalRunnablePooler.getInstance().remove(this);
				}
			};
			
			// Set before handing the runnable to the pool, so calls that follow are ignored until
			// it finishes.
			isLoading = true;
			isDownloadImageDone = false;
			
			GlobalRunnablePooler.getInstance().add(fetchRun);
						
		}
	}

	public boolean isDownloadingThumbnail() {
		return isLoading;
	}

	/**
	 * True only after a fetch has ended with no bitmap; before any fetch, and during one, it is
	 * false because the done flag starts cleared.
	 */
	public boolean isDownloadThumbnailError() {
		return isDownloadImageDone && thumbnail == null;
	}

	/**
	 * Each key is read in its own try block, so a bad value affects only that field. A flag
	 * becomes true only when its value reads as "1": "active":"1" gives true, while "0" or "yes"
	 * gives false.
	 */
	public void parse(JSONObject obj) {
		try {
			if (!obj.isNull("active"))
				setActive(obj.getString("active").equalsIgnoreCase("1"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			if (!obj.isNull("is_read"))
				setRead(obj.getString("is_read").equalsIgnoreCase("1"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		
		try {
			if (!obj.isNull("date_added"))
				setDateAdded(obj.getString("date_added"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!obj.isNull("date_modified"))
				setDateModified(obj.getString("date_modified"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!obj.isNull("date_published"))
				setDatePublished(obj.getString("date_published"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!obj.isNull("description"))
				setDescription(obj.getString("description"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!obj.isNull("featured"))
				setFeatured(obj.getString("featured").equalsIgnoreCase("1"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!obj.isNull(PRIMARY_KEY))
				setId(obj.getString(PRIMARY_KEY));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!obj.isNull("share_url"))
				setShareUrl(obj.getString("share_url"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!obj.isNull("subtitle"))
				setSubtitle(obj.getString("subtitle"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!obj.isNull("title"))
				setTitle(obj.getString("title"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!obj.isNull("type"))
				setType(obj.getString("type"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!obj.isNull("vol"))
				setVolume(obj.getString("vol"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!obj.isNull("author"))
				setAuthor(obj.getString("author"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// This is read before pages, so a page with page_id "0" and an img_thumb replaces the
			// value set here.
			if (!obj.isNull("remote_thumb"))
				setRemoteThumbnailUrl(obj.getString("remote_thumb"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!obj.isNull("local_thumb"))
				setLocalThumbnailUrl(obj.getString("local_thumb"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Pages are only ever appended, so parsing twice into the same object repeats them. A
			// JSONException partway through the array stops the loop, but pages already added stay
			// in the list.
			if (!obj.isNull("pages")) {
				JSONArray array = obj.getJSONArray("pages");

				if (array != null && array.length() > 0) {

					int len = array.length();

					for (int i = 0; i < len; i++) {
						JSONObject objPage = array.getJSONObject(i);
						// page "0" only carries the cover thumbnail
						if (!objPage.isNull("page_id") && objPage.getString("page_id").equalsIgnoreCase("0")) {
							if (!objPage.isNull("img_thumb")) {
								setRemoteThumbnailUrl(objPage.getString("img_thumb"));
							}
						} else {
							KomikPages page = new KomikPages();
							page.parse(objPage);
							addPage(page);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the vector on first use.
	 */
	public void addPage(KomikPages page) {
		if (pages == null) {
			pages = new Vector<KomikPages>();
		}

		pages.addElement(page);
	}

	public Vector<KomikPages> getPages() {
		return pages;
	}

	/**
	 * Writes the fields as JSON indented by three spaces, with flags as "1"/"0" and null strings
	 * as JSON null. The bitmap, the callback and the loading flags are not written. The cover that
	 * parse took from page "0" is written only as remote_thumb, not as a page.
	 */
	@Override
	public String toString() {

		JSONObject obj = new JSONObject();

		try {
			obj.put("active", isActive()?"1":"0");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			obj.put("is_read", isRead()?"1":"0");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getAuthor() != null) {
				obj.put("author", getAuthor());
			} else {
				obj.put("author", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getDateAdded() != null) {
				obj.put("date_added", getDateAdded());
			} else {
				obj.put("date_added", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getDateModified() != null) {
				obj.put("date_modified", getDateModified());
			} else {
				obj.put("date_modified", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getDatePublished() != null) {
				obj.put("date_published", getDatePublished());
			} else {
				obj.put("date_published", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getDescription() != null) {
				obj.put("description", getDescription());
			} else {
				obj.put("description", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			if (isFeatured()) {
				obj.put("featured", "1");
			} else {
				obj.put("featured", "0");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getId() != null) {
				obj.put("id", getId());
			} else {
				obj.put("id", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getShareUrl() != null) {
				obj.put("share_url", getShareUrl());
			} else {
				obj.put("share_url", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getSubtitle() != null) {
				obj.put("subtitle", getSubtitle());
			} else {
				obj.put("subtitle", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getTitle() != null) {
				obj.put("title", getTitle());
			} else {
				obj.put("title", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getType() != null) {
				obj.put("type", getType());
			} else {
				obj.put("type", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getVolume() != null) {
				obj.put("vol", getVolume());
			} else {
				obj.put("vol", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getRemoteThumbnailUrl() != null) {
				obj.put("remote_thumb", getRemoteThumbnailUrl());
			} else {
				obj.put("remote_thumb", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getLocalThumbnailUrl() != null) {
				obj.put("local_thumb", getLocalThumbnailUrl());
			} else {
				obj.put("local_thumb", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (getPages() != null && !getPages().isEmpty()) {

				JSONArray arrays = null;
				for (KomikPages page : getPages()) {
					// This relies on each page's toString returning JSON text; if one does not
					// parse, the JSONException skips the put, and the pages key is left out of the
					// output entirely.
					JSONObject objPage = new JSONObject(page.toString());

					if (arrays == null) {
						arrays = new JSONArray();
					}
					arrays.put(objPage);
				}

				if (arrays != null) {
					obj.put("pages", arrays);
				} else {
					obj.put("pages", JSONObject.NULL);
				}

			} else {
				obj.put("pages", JSONObject.NULL);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// If indenting the JSON fails, the default Object string is returned instead.
		String ret = super.toString();
		try {
			ret = obj.toString(3);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public ThumbnailLoaderCallback getThumbnailLoaderCallback() {
		return thumbnailLoaderCallback;
	}

	public void setThumbnailLoaderCallback(ThumbnailLoaderCallback thumbnailLoaderCallback) {
		this.thumbnailLoaderCallback = thumbnailLoaderCallback;
	}

	/**
	 * Implemented by whoever shows the thumbnail. It is called once a fetch ends, even when the
	 * bitmap is null, so getThumbnail should be checked for null.
	 */
	public interface ThumbnailLoaderCallback {

		public void thumbnailReceived();

	}

}
