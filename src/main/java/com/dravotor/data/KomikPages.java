/*
 * Holds one page of a komik as read from JSON: remote image URLs in three sizes, thumbnail URLs,
 * local image paths, and the ids that tie the page to its komik. parse fills fields from a JSON
 * object, and toString writes the same 13 keys back as indented JSON, so its output can be passed
 * to parse again. fetchImage loads the page bitmap on a background thread through ImageHelper. It
 * then stores the bitmap, updates the loading and done flags, and notifies the single registered
 * ImageLoaderCallback. Callers read isDownloadingImage and isDownloadImageError, or wait for the
 * callback, before using getImage.
 */
package com.dravotor.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dravotor.helper.ImageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class KomikPages {
	public static final String TABLE_NAME = "t_komik_pages";
	/**
	 * Same name as the "id" key that parse reads and toString writes.
	 */
	public static final String PRIMARY_KEY = "id";

	private String id;
	private String dateAdded;
	private String dateModified;
	private String imageSmallUrl;
	private String imageMedUrl;
	private String imageLargeUrl;
	private String imageSmallLocal;
	private String imageMedLocal;
	private String imageLargeLocal;
	private String komikId;
	private String pageId;
	private String thumbUrl;
	private String thumWebsiteUrl;

	/**
	 * True from the moment fetchImage starts a task until that task's onPostExecute runs; while it
	 * is true, further fetchImage calls do nothing.
	 */
	private boolean isLoading;
	/**
	 * Set only when a load has finished; together with a null image it marks a failed load, as
	 * isDownloadImageError reports.
	 */
	private boolean isDownloadImageDone;
	/**
	 * Null until a load completes. A reload keeps the previous bitmap until the new result
	 * replaces it, and a reload that yields null replaces it with null.
	 */
	private Bitmap image;
	/**
	 * Only one listener is kept. It is read when the load finishes, so a callback set after
	 * fetchImage was called is still notified.
	 */
	private ImageLoaderCallback imageLoaderCallback;
	
	/**
	 * Called on the main thread after each finished load, whether or not a bitmap was produced.
	 */
	public static interface ImageLoaderCallback {
		public void imageReceived();
	}

	/**
	 * Repeated calls during one load start a single task and fire a single callback; a call after
	 * that load has finished starts a new load.
	 */
	public void fetchImage(Context context) {
		if (!isLoading) {
			AsyncTask<Object, Long, Bitmap> task = new AsyncTask<Object, Long, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Object... params) {
					// Runs on a background thread; ImageHelper receives the context and this page,
					// and a null return is later reported as a failed load.
					return ImageHelper.loadPageImage((Context) params[0], (KomikPages) params[1]);
				}
				
				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					// Runs on the main thread, so the bitmap and both flags are updated before the
					// callback can read them.
					image = result;
					isLoading = false;
					isDownloadImageDone = true;
					if (getImageLoaderCallback() != null) {
						getImageLoaderCallback().imageReceived();
					}
				};
			};
			// The flags are set before execute, so a fetchImage call made right after this one
			// already sees a load in progress, and an earlier failure stops reporting as an error
			// during the reload.
			isLoading = true;
			isDownloadImageDone = false;
			task.execute(context, this);
		}
	}

	public String getDateAdded() {
		return dateAdded;
	}

	public String getDateModified() {
		return dateModified;
	}

	public String getId() {
		return id;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getImageLargeLocal() {
		return imageLargeLocal;
	}

	public String getImageLargeUrl() {
		return imageLargeUrl;
	}

	public ImageLoaderCallback getImageLoaderCallback() {
		return imageLoaderCallback;
	}

	public String getImageMedLocal() {
		return imageMedLocal;
	}

	public String getImageMedUrl() {
		return imageMedUrl;
	}

	public String getImageSmallLocal() {
		return imageSmallLocal;
	}

	public String getImageSmallUrl() {
		return imageSmallUrl;
	}

	public String getKomikId() {
		return komikId;
	}

	public String getPageId() {
		return pageId;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getThumWebsiteUrl() {
		return thumWebsiteUrl;
	}

	/**
	 * True when a load has finished and image is null, for example when ImageHelper returned null;
	 * it is false before any load and while one runs, because fetchImage clears the done flag.
	 */
	public boolean isDownloadImageError() {
		return (isDownloadImageDone && image==null);
	}

	public boolean isDownloadingImage() {
		return isLoading;
	}

	/**
	 * Each key is read in its own try block, so one unreadable value does not stop the rest. A key
	 * that is absent or JSON null leaves its field unchanged, so parsing into an already filled
	 * object keeps the earlier values.
	 */
	public void parse(JSONObject obj) {
		try {
			if (!obj.isNull("id"))
				setId(obj.getString("id"));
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
			if (!obj.isNull("img_small"))
				setImageSmallUrl(obj.getString("img_small"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (!obj.isNull("img_med"))
				setImageMedUrl(obj.getString("img_med"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (!obj.isNull("img_large"))
				setImageLargeUrl(obj.getString("img_large"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (!obj.isNull("komik_id"))
				setKomikId(obj.getString("komik_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (!obj.isNull("page_id"))
				setPageId(obj.getString("page_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (!obj.isNull("img_thumb"))
				setThumbUrl(obj.getString("img_thumb"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (!obj.isNull("img_thumb_website"))
				setThumWebsiteUrl(obj.getString("img_thumb_website"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (!obj.isNull("img_small_local"))
				setImageSmallLocal(obj.getString("img_small_local"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (!obj.isNull("img_med_local"))
				setImageMedLocal(obj.getString("img_med_local"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (!obj.isNull("img_large_local"))
				setImageLargeLocal(obj.getString("img_large_local"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setDateAdded(String dateAdded) {
		this.dateAdded = dateAdded;
	}

	public void setDateModified(String dateModified) {
		this.dateModified = dateModified;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setImageLargeLocal(String imageLargeLocal) {
		this.imageLargeLocal = imageLargeLocal;
	}

	public void setImageLargeUrl(String imageLargeUrl) {
		this.imageLargeUrl = imageLargeUrl;
	}

	public void setImageLoaderCallback(ImageLoaderCallback imageLoaderCallback) {
		this.imageLoaderCallback = imageLoaderCallback;
	}

	public void setImageMedLocal(String imageMedLocal) {
		this.imageMedLocal = imageMedLocal;
	}

	public void setImageMedUrl(String imageMedUrl) {
		this.imageMedUrl = imageMedUrl;
	}

	public void setImageSmallLocal(String imageSmallLocal) {
		this.imageSmallLocal = imageSmallLocal;
	}

	public void setImageSmallUrl(String imageSmallUrl) {
		this.imageSmallUrl = imageSmallUrl;
	}

	public void setKomikId(String komikId) {
		this.komikId = komikId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setThumWebsiteUrl(String thumWebsiteUrl) {
		this.thumWebsiteUrl = thumWebsiteUrl;
	}

	@Override
	public String toString() {
		// Every field is written, with null ones as JSON null, so the output always has all 13
		// keys; the bitmap, the callback and the loading flags are not included.
		JSONObject obj = new JSONObject();
		try {
			if (getDateAdded() != null) {
				obj.put("date_added", getDateAdded());
			} else {
				obj.put("date_added", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (getDateModified() != null) {
				obj.put("date_modified", getDateModified());
			} else {
				obj.put("date_modified", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (getId() != null) {
				obj.put("id", getId());
			} else {
				obj.put("id", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (getImageLargeUrl() != null) {
				obj.put("img_large", getImageLargeUrl());
			} else {
				obj.put("img_large", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (getImageMedUrl() != null) {
				obj.put("img_med", getImageMedUrl());
			} else {
				obj.put("img_med", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (getImageSmallUrl() != null) {
				obj.put("img_small", getImageSmallUrl());
			} else {
				obj.put("img_small", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (getKomikId() != null) {
				obj.put("komik_id", getKomikId());
			} else {
				obj.put("komik_id", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (getPageId() != null) {
				obj.put("page_id", getPageId());
			} else {
				obj.put("page_id", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (getThumbUrl() != null) {
				obj.put("img_thumb", getThumbUrl());
			} else {
				obj.put("img_thumb", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (getThumWebsiteUrl() != null) {
				obj.put("img_thumb_website", getThumWebsiteUrl());
			} else {
				obj.put("img_thumb_website", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (getImageLargeLocal() != null) {
				obj.put("img_large_local", getImageLargeLocal());
			} else {
				obj.put("img_large_local", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (getImageMedLocal() != null) {
				obj.put("img_med_local", getImageMedLocal());
			} else {
				obj.put("img_med_local", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (getImageSmallLocal() != null) {
				obj.put("img_small_local", getImageSmallLocal());
			} else {
				obj.put("img_small_local", JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String retval;
		try {
			// Indents each nesting level by three spaces; if that fails, the default Object text
			// of class name and hash is returned instead.
			retval = obj.toString(3);
		} catch (JSONException e) {
			e.printStackTrace();
			retval = super.toString();
		}
		return retval;
	}
	
}
