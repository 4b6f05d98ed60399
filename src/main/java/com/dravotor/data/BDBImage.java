/*
 * Holds one image's remote address, read from a JSON object, and loads its bitmap on a background
 * task queued in CoretanRunnablePooler. The result is handed to the main thread, where it is
 * stored and passed to an optional Callback. A load starts only while isLoadingImage and
 * isFailedDownloadImage are both false. After a failed load, later fetchImage calls on the same
 * object do nothing, because nothing else clears the failure flag. release recycles a loaded
 * bitmap and leaves both flags false, so a later fetchImage call loads the image again.
 */
package com.dravotor.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.dravotor.dev.BDBLog;
import com.dravotor.helper.ImageHelper;
import com.dravotor.runnablepooler.CoretanRunnablePooler;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BDBImage
{
	/**
	 * Set from the "original" JSON key and passed to ImageHelper.loadImage as the source.
	 */
	private String originalURL;
	/**
	 * Optional cache path; when set, fetchImage uses it as is instead of building one on external
	 * storage.
	 */
	private String originalLocalURL;
	private Bitmap originalImage;
	/**
	 * Set on the calling thread when a task is queued and reset on the main thread when it ends.
	 */
	private boolean isLoadingImage, isFailedDownloadImage;
	private Callback callback;

	public BDBImage()
	{
		// Passing null makes parseJSON skip everything, so all fields start unset.
		this(null);
	}

	public BDBImage(JSONObject oImage)
	{
		super();
		parseJSON(oImage);
	}

	/**
	 * The bitmap is not returned; it arrives later through getOriginalImage and the callback.
	 */
	public void fetchImage(Context context)
	{
		if (isLoadingImage == false && isFailedDownloadImage == false)
		{
			PrivateDownloadImageRunnable runnable = new PrivateDownloadImageRunnable(context, this)
			{
				@Override
				public void run()
				{
					File originalLocalFile = null;
					// A given local path wins, and the storage folder below is built only when
					// none is set.
					if (model.getOriginalLocalURL() != null)
					{
						originalLocalFile = new File(model.getOriginalLocalURL());
					}

					String extStorageState = Environment.getExternalStorageState();
					// If storage is not mounted or no name can be derived, originalLocalFile stays
					// null and loadImage receives null as the file.
					if (originalLocalFile == null && extStorageState.equals(Environment.MEDIA_MOUNTED))
					{
						String localName = ImageHelper.generateLocalFilenameFromURLImage(model.getOriginalURL());
						if (localName != null)
						{
							File extStorage = Environment.getExternalStorageDirectory();
							StringBuffer extStorageSB1 = new StringBuffer();
							extStorageSB1.append("Android/data/");
							extStorageSB1.append(context.getPackageName());
							// The folder becomes "<external
							// storage>/Android/data/<package>/coretan/", and localName is placed
							// inside it.
							File extStorageFile = new File(extStorage.getPath(), extStorageSB1.toString());
							StringBuffer extStorageSB2 = new StringBuffer(extStorageFile.getAbsolutePath());
							extStorageSB2.append("/coretan/");
							File folder = new File(extStorageSB2.toString());

							// mkdirs runs only when the folder is missing; if it fails, the load
							// still goes ahead, just without a cache file.
							if ((folder.exists() == false) && (folder.mkdirs() == false))
							{
								BDBLog.d("folder not found and can't be created : " + folder.getAbsolutePath());
							}
							else
							{
								originalLocalFile = new File(folder, localName);
							}
						}
					}

					Bitmap originalBitmap = ImageHelper.loadImage(context, model.getOriginalURL(), originalLocalFile);

					// The task is taken out of the pooler before the result is handed on, so it is
					// removed on every path.
					CoretanRunnablePooler.getInstance().remove(this);

					// Results are delivered on the main thread whatever the context, and kept even
					// when no callback is set, so the loading flags are always cleared.
					PrivateRunInUIThreadRunnable myRunInUIThreadRunnable = new PrivateRunInUIThreadRunnable(model, originalBitmap)
					{
						@Override
						public void run()
						{
							model.originalImage = this.result;
							isLoadingImage = false;
							// A null bitmap counts as failure and blocks later fetchImage calls on
							// this object.
							isFailedDownloadImage = (this.result == null);

							if (getCallback() != null)
							{
								getCallback().imageLoaded(model, this.result);
							}
						}
					};
					new Handler(Looper.getMainLooper()).post(myRunInUIThreadRunnable);
				};
			};
			CoretanRunnablePooler.getInstance().add(runnable);
			isLoadingImage = true;
			isFailedDownloadImage = false;
		}
	}

	public Callback getCallback()
	{
		return callback;
	}

	public Bitmap getOriginalImage()
	{
		return originalImage;
	}

	public String getOriginalLocalURL()
	{
		return originalLocalURL;
	}

	public String getOriginalURL()
	{
		return originalURL;
	}

	public boolean isFailedDownloadImage()
	{
		return isFailedDownloadImage;
	}

	public boolean isLoadingImage()
	{
		return isLoadingImage;
	}

	/**
	 * Only "original" is read, so the "original local" value written by toString is lost on a
	 * round trip; a missing or null key leaves originalURL unchanged.
	 */
	public void parseJSON(JSONObject oImage)
	{
		if (oImage != null)
		{
			if ((oImage.isNull("original") == false))
			{
				try
				{
					this.originalURL = oImage.getString("original");
				}
				catch (JSONException eImageOriginal)
				{
					eImageOriginal.printStackTrace();
				}
			}
		}
	}

	/**
	 * The field is cleared after recycling so that getOriginalImage returns null instead of an
	 * unusable recycled bitmap.
	 */
	public void release()
	{
		if (getOriginalImage() != null)
		{
			getOriginalImage().recycle();
			setOriginalImage(null);
		}
	}

	public void setCallback(Callback callback)
	{
		this.callback = callback;
	}

	public void setOriginalImage(Bitmap originalImage)
	{
		this.originalImage = originalImage;
	}

	public void setOriginalLocalURL(String originalLocalURL)
	{
		this.originalLocalURL = originalLocalURL;
	}

	public void setOriginalURL(String originalImageURL)
	{
		this.originalURL = originalImageURL;
	}

	/**
	 * Both keys are always written, with JSON null for unset values, and indented three spaces; if
	 * that fails, Object.toString is returned instead.
	 */
	@Override
	public String toString()
	{
		JSONObject jsonObj = new JSONObject();
		String result = null;

		try
		{
			if (this.originalURL != null)
			{
				jsonObj.put("original", this.originalURL);
			}
			else
			{
				jsonObj.put("original", JSONObject.NULL);
			}
		}
		catch (JSONException eOriginal)
		{
			eOriginal.printStackTrace();
		}

		try
		{
			if (this.originalLocalURL != null)
			{
				jsonObj.put("original local", this.originalLocalURL);
			}
			else
			{
				jsonObj.put("original local", JSONObject.NULL);
			}
		}
		catch (JSONException eOriginalLocal)
		{
			eOriginalLocal.printStackTrace();
		}

		try
		{
			result = jsonObj.toString(3);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			result = super.toString();
		}
		return result;
	}

	/**
	 * Gives the anonymous download task its context and owning image.
	 */
	private abstract static class PrivateDownloadImageRunnable implements Runnable
	{
		Context context;
		BDBImage model;

		PrivateDownloadImageRunnable(Context context, BDBImage model)
		{
			this.context = context;
			this.model = model;
		}
	}

	/**
	 * Carries the loaded bitmap, possibly null, into the task posted to the main thread.
	 */
	private abstract static class PrivateRunInUIThreadRunnable implements Runnable
	{
		BDBImage model;
		Bitmap result;

		PrivateRunInUIThreadRunnable(BDBImage model, Bitmap result)
		{
			this.model = model;
			this.result = result;
		}
	}

	/**
	 * Called on the main thread after each finished load, with a null image when loading failed.
	 */
	public static interface Callback
	{
		void imageLoaded(BDBImage model, Bitmap image);
	}
}
