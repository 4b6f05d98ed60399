/*
 * Turns page images of a KomikPages record and thumbnails of a Komik into bitmaps held to a width
 * limit. A recorded file on external storage is used when it is present; otherwise the image is
 * downloaded over HTTP. Every decode first reads the image size, then picks a power-of-two sample
 * factor, then decodes. A download is read whole into memory, unwrapped if gzip, and decoded.
 * Unless the cache mode forbids it, the raw bytes are then written under the app folder and their
 * path is recorded through a KomikStorage transaction. The stored Setting picks the page image
 * size and whether downloads are kept.
 */
package com.dravotor.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.dravotor.data.Komik;
import com.dravotor.data.KomikPages;
import com.dravotor.dev.BDBLog;
import com.dravotor.setting.Setting;
import com.dravotor.storage.KomikStorage;
import com.aldadex.app.dravotor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class ImageHelper
{

	/**
	 * Works from the bounds that a bounds-only decode already stored in options, so it must run
	 * after that decode. A failed bounds decode leaves both sizes at -1, which skips the loop and
	 * gives 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image larger than the request in either dimension is halved until it fits both. For
		// example, 3000x2000 with a 1080 width request gives 4 and a 750x500 bitmap. An image
		// within both bounds gives 1, a full-size decode.
		while (height / inSampleSize > reqHeight || width / inSampleSize > reqWidth)
		{
			// Doubling keeps the factor a power of two, the form the decoder uses.
			inSampleSize *= 2;
		}

		return inSampleSize;
	}

	/**
	 * Makes two passes over the same bytes. The first only fills in width and height without
	 * allocating pixels, and the second decodes at the chosen factor. Returns null when the bytes
	 * are not a decodable image.
	 */
	public final static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight)
	{

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// inJustDecodeBounds must be false by this point, or this call would also return no
		// bitmap.
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Uses the same two-pass decode as the byte-array version, but each pass reads the file from
	 * disk again, so the compressed bytes are never held in memory. A missing or undecodable file
	 * gives null.
	 */
	public static final Bitmap decodeSampledBitmapFromFile(File filePath, int reqWidth, int reqHeight)
	{

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath.getPath(), options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath.getPath(), options);
	}

	/**
	 * Downloads a URL's body into memory. Returns null for a null URL, a status outside 200 to
	 * 299, or any I/O failure; a malformed URL is also an IOException and is caught. An empty body
	 * gives an empty array.
	 */
	public static byte[] fetchImage(String imageURL)
	{
		byte[] rawFile = null;
		if (imageURL == null)
			return null;

		try
		{
			URL remoteURL = new URL(imageURL);
			BDBLog.d("-- start fetch");

			HttpURLConnection conn = (HttpURLConnection) remoteURL.openConnection();
			conn.addRequestProperty("Accept", "*/*");
			// Setting Accept-Encoding by hand stops HttpURLConnection from unzipping the body
			// itself, which is why gzip is unwrapped below.
			conn.addRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.addRequestProperty("Cache-Control", "no-cache, no-transform");
			conn.addRequestProperty("Pragma", "no-cache");
			conn.addRequestProperty("User-Agent", "com.example.reader");
			// Both limits are 60 seconds. The read timeout applies to each blocking read, not to
			// the whole download.
			conn.setReadTimeout(60 * 1000);
			conn.setConnectTimeout(60 * 1000);

			BDBLog.d("wait for response ...");
			// Starts the query
			int response = conn.getResponseCode();
			BDBLog.d("got response : " + response + " " + conn.getResponseMessage());
			if (response >= 200 && response < 300)
			{
				InputStream is = conn.getInputStream();
				// Only a gzip Content-Encoding, compared without regard to case, is unwrapped; any
				// other body is read as sent.
				if (conn.getContentEncoding() != null && conn.getContentEncoding().equalsIgnoreCase("gzip"))
					is = new GZIPInputStream(is);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// Reads one byte at a time until end of stream, and each value from 0 to 255 is
				// written as one byte.
				for (int ch; (ch = is.read()) != -1;)
				{
					baos.write((char) ch);
				}

				rawFile = baos.toByteArray();
			}

			// rawFile stays null for a status outside 200 to 299, so callers see the same null as
			// on failure.
			return rawFile;

		} catch (IOException ex)
		{
			BDBLog.e("failed fetch remote page image : " + ex.toString());
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Flattens a URL into a file name. Dots in the host and slashes in the path become
	 * underscores, and the scheme, port and query are dropped. For example, host a.b with path
	 * /c/d.png gives a_b_c_d.png. URLs that differ only in query or port map to the same name, and
	 * a malformed or null string gives null.
	 */
	public static final String generateLocalFilenameFromURLImage(String stringURL)
	{
		String localFilename = null;
		try
		{
			URL reUrl = new URL(stringURL);

			final String host = reUrl.getHost();
			final String path = reUrl.getPath();
			
			StringBuffer fileNameBuffer = new StringBuffer(host.replace(".", "_"));
			fileNameBuffer.append(path.replace("/", "_"));
			
			localFilename = fileNameBuffer.toString();

		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		return localFilename;
	}

	/**
	 * Page id 7 gives page-7.jpg. The id is appended as given, so a null id gives page-null.jpg.
	 */
	public static String getPageImageFilename(String pageId)
	{
		StringBuffer bufFilename = new StringBuffer("page-");
		bufFilename.append(pageId).append(".jpg");
		return bufFilename.toString();
	}

	/**
	 * Komik id 12 gives 12-thumb.png.
	 */
	public static String getThumbnailFilename(String komikId)
	{
		StringBuffer bufFilename = new StringBuffer(komikId);
		bufFilename.append("-thumb.png");
		return bufFilename.toString();
	}
	
	/**
	 * Prefers the file saveTo when it exists and external storage is mounted. Otherwise it
	 * downloads, overwrites saveTo with the raw bytes when storage is mounted, and decodes from
	 * memory. Returns null for a null url, a failed download or undecodable data.
	 */
	public static Bitmap loadImage(Context context, String url, File saveTo)
	{
		if (url == null)
			return null;

		Bitmap bitmap = null;

		// The width limit comes from a dimension resource, and 10000 as the height limit means in
		// practice only width decides the factor. A 2000-wide image with a 720-pixel limit gives
		// factor 4, since 1000 is still over 720 and 500 is not, so it decodes 500 wide.
		int iWidth = context.getResources().getDimensionPixelSize(R.dimen.max_content_width);
		int iHeight = 10000;
		byte[] imageData = null;
		String mediaState = Environment.getExternalStorageState();
		// When storage is not mounted, a cached file is ignored and the image is downloaded again.
		if (saveTo != null && saveTo.exists() && mediaState.equals(Environment.MEDIA_MOUNTED))
		{
			BDBLog.d("load image from local : " + saveTo.getAbsolutePath());
			bitmap = decodeSampledBitmapFromFile(saveTo, iWidth, iHeight);
		} else
		{
			imageData = fetchImage(url);
			if (imageData != null)
			{
				BDBLog.d("fetch image done : " + url);
				if (saveTo != null && mediaState.equals(Environment.MEDIA_MOUNTED))
				{
					BDBLog.d("trying save image to local : " + saveTo.getAbsolutePath());
					FileOutputStream os = null;
					try
					{
						os = new FileOutputStream(saveTo, false);
						os.write(imageData);
					} catch (FileNotFoundException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
						// A part-written file would be read as the cached image next time.
						saveTo.delete();
					} finally
					{
						if (os != null)
						{
							try
							{
								os.close();
							} catch (IOException e)
							{
							}
						}
					}

					BDBLog.d("save image to local done/failed : " + saveTo.getAbsolutePath());
				} // if writable
				// Decoding uses the downloaded bytes, not the saved file, so a failed save still
				// returns the image.
				bitmap = decodeSampledBitmapFromByteArray(imageData, iWidth, iHeight);

			}

		}

		return bitmap;
	}
	
	
	/**
	 * Picks the local path and the remote URL that match the image size setting: small, medium, or
	 * large for any other value. With no recorded path, or a recorded path whose file is gone, it
	 * downloads through fetchPageImageToRemote, which may save and record the file. A file that
	 * exists but fails to decode gives null without a download.
	 */
	public static Bitmap loadPageImage(Context context, KomikPages komikPage)
	{
		int iWidth = context.getResources().getDimensionPixelSize(R.dimen.max_content_width);
		int iHeight = 10000;
		Bitmap bitmap = null;
		File file = null;
		String path = null;
		// local path
		
		Setting setting = Setting.load(context);
		// A default Setting stands in when load returns null, so getImageSetting below has an
		// object to call.
		if (setting == null)
			setting = new Setting();
		
		String imageSetting = setting.getImageSetting();
		
		if(imageSetting.equalsIgnoreCase("small")){
			path = komikPage.getImageSmallLocal();
		}else if(imageSetting.equalsIgnoreCase("medium")){
			path = komikPage.getImageMedLocal();
		}else{
			path = komikPage.getImageLargeLocal();
		}
		
		Log.d("bdb", "-- local page image : " + path);
		if (path == null)
		{
			// no local path --> download to remote and save to local
			String remotePath = komikPage.getImageLargeUrl();
			if(imageSetting.equalsIgnoreCase("small")){
				remotePath = komikPage.getImageSmallUrl();
			}else if(imageSetting.equalsIgnoreCase("medium")){
				remotePath = komikPage.getImageMedUrl();
			}else{
				remotePath = komikPage.getImageLargeUrl();
			}
			bitmap = fetchPageImageToRemote(context, remotePath, komikPage, imageSetting);
		} else
		{
			// ok, lets get from disk
			file = new File(path);
			if (file.exists())
			{
				try
				{
					bitmap = decodeSampledBitmapFromFile(file, iWidth, iHeight);
				} catch (Exception ex)
				{
					Log.e("bdb", "FAILED DECODE SAMPLED BITMAP" + ex.toString());
				}

				// check bitmap loaded?
				if (bitmap == null)
				{
					// failed load from storage
					Log.e("bdb", "-- failed load from storage");
				}
			} else
			{
				// local file not found ! lets get from remote ...
				String remotePath = komikPage.getImageLargeUrl();
				if(imageSetting.equalsIgnoreCase("small")){
					remotePath = komikPage.getImageSmallUrl();
				}else if(imageSetting.equalsIgnoreCase("medium")){
					remotePath = komikPage.getImageMedUrl();
				}else{
					remotePath = komikPage.getImageLargeUrl();
				}
				bitmap = fetchPageImageToRemote(context, remotePath, komikPage, imageSetting);
			}
		}
		return bitmap;

	}

	/**
	 * Follows the same path-or-download flow as loadPageImage, with the caller's availableWidth as
	 * the width limit and one thumbnail path and URL per Komik.
	 */
	public static Bitmap loadThumbnail(Context context, Komik komik, int availableWidth)
	{
		int iWidth = availableWidth;
		int iHeight = 10000;
		Bitmap bitmap = null;
		File file = null;
		String path = null;
		// local path
		path = komik.getLocalThumbnailUrl();
		Log.d("bdb", "-- local thumb : " + path);
		if (path == null)
		{
			// no local path --> download to remote and save to local
			String remotePath = komik.getRemoteThumbnailUrl();
			bitmap = fetchThumbnailToRemote(context, remotePath, komik, availableWidth);
		} else
		{
			// ok, lets get from disk
			file = new File(path);
			if (file.exists())
			{
				try
				{
					bitmap = decodeSampledBitmapFromFile(file, iWidth, iHeight);
				} catch (Exception ex)
				{
					Log.e("bdb", "FAILED DECODE SAMPLED BITMAP" + ex.toString());
				}
				
				// check bitmap loaded?
				if (bitmap == null)
				{
					// failed load from storage
					Log.e("bdb", "-- failed load from storage");
				}
			} else
			{
				// local file not found ! lets get from remote ...
				String remotePath = komik.getRemoteThumbnailUrl();
				bitmap = fetchThumbnailToRemote(context, remotePath, komik, availableWidth);
			}
		}
		return bitmap;
	}
	
	/**
	 * Downloads and decodes a page image. Unless the cache mode is CACHE_MODE_DONT_SAVE, it then
	 * writes the raw bytes under images/<imageSetting>/<komikId>/ and records that path on the
	 * page. The bitmap is returned even when saving fails. Returns null for a malformed URL, a
	 * status outside 200 to 299, an I/O error or an exception while decoding.
	 */
	private static Bitmap fetchPageImageToRemote(Context context, String remotePath, KomikPages komikPage, String imageSetting)
	{
		long startTime = System.currentTimeMillis();
		
		
		Bitmap bitmap = null;
		int iWidth = context.getResources().getDimensionPixelSize(R.dimen.max_content_width);
		int iHeight = 10000;

		byte[] imageData = null;
		URL remoteURL = null;
		try
		{
			remoteURL = new URL(remotePath);
		} catch (MalformedURLException e)
		{
			Log.e("bdb", "failed fetch remote page image : " + e.getMessage());
			e.printStackTrace();
		}
		if (remoteURL == null)
			return null;
		try
		{
			
			Log.d("bdb", "-- start fetch");

			HttpURLConnection conn = (HttpURLConnection) remoteURL.openConnection();
			conn.addRequestProperty("Accept", "*/*");
			conn.addRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.addRequestProperty("Cache-Control", "no-cache, no-transform");
			conn.addRequestProperty("Pragma", "no-cache");
			// The app's package name is sent as the User-Agent.
			conn.addRequestProperty("User-Agent", context.getPackageName());
			conn.setReadTimeout(60 * 1000);
			conn.setConnectTimeout(60 * 1000);
			
			Log.d("bdb", "wait for response ...");
			// Starts the query
			int response = conn.getResponseCode();
			Log.d("bdb", "got response : " + response + " " + conn.getResponseMessage());
			// Only 200 to 299 count as success, as in fetchImage, so a redirect's body is never
			// read, decoded or saved as the page.
			if (response >= HttpURLConnection.HTTP_OK && response < HttpURLConnection.HTTP_MULT_CHOICE)
			{
				InputStream is = conn.getInputStream();
				if (conn.getContentEncoding() != null && conn.getContentEncoding().equalsIgnoreCase("gzip"))
					is = new GZIPInputStream(is);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				for (int ch; (ch = is.read()) != -1;)
				{
					baos.write((char) ch);
				}
		
				imageData = baos.toByteArray();

				try
				{
					// Decoding comes before saving, so bytes that throw while decoding are never
					// written to disk.
					bitmap = decodeSampledBitmapFromByteArray(imageData, iWidth, iHeight);
				} catch (Exception ex)
				{
					Log.e("bdb", "FAILED DECODE SAMPLED BITMAP" + ex.toString());
					return null;
				}

				// Setting is loaded again here, so the cache mode in force at save time decides
				// whether the bytes are kept.
				Setting setting = Setting.load(context);
				if (setting == null)
					setting = new Setting();

				if(setting.getCacheMode() == Setting.CACHE_MODE_DONT_SAVE){
					return bitmap;
				}

				Log.d("bdb", "-- saving thumb to local ");
				
				// For example, with the medium setting, komik id 5 and page id 7, the file goes to
				// Android/data/<package>/images/medium/5/page-7.jpg under the external storage
				// root.
				String localPath = saveImageToStorage(context, "images", imageSetting, komikPage.getKomikId(), getPageImageFilename(komikPage.getPageId()), imageData);
				if (localPath != null)
				{
					Log.d("bdb", "-- success save to local with path :  " + localPath);
					
					// save local page to storage..
					String imgSetting = setting.getImageSetting();
					if(imgSetting.equalsIgnoreCase("small")){
						komikPage.setImageSmallLocal(localPath);
					}else if(imgSetting.equalsIgnoreCase("medium")){
						komikPage.setImageMedLocal(localPath);
					}else{
						komikPage.setImageLargeLocal(localPath);
					}
					
					KomikStorage storage = KomikStorage.beginTransaction(context);
					storage.updateKomikPage(komikPage);
					storage.commit(context);
				} else
					Log.d("bdb", "-- unable save to local with path");

				return bitmap;

			}else{
				Log.e("bdb", "failed fetch remote page image : " +conn.getResponseMessage());
			}
		} catch (IOException ex)
		{
			Log.e("bdb", "failed fetch remote page image : " + ex.toString());
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Does the same download, decode and optional save as the page fetch, with availableWidth as
	 * the width limit. The file is written flat as thumbs/<id>-thumb.png, with no size or komik
	 * subfolder.
	 */
	private static Bitmap fetchThumbnailToRemote(Context context, String remotePath, Komik komik, int availableWidth)
	{
		Bitmap bitmap = null;
		int iWidth = availableWidth;
		int iHeight = 10000;

		byte[] imageData = null;

		URL remoteURL = null;
		try
		{
			remoteURL = new URL(remotePath);
		} catch (MalformedURLException e)
		{
			Log.e("bdb", "failed fetch remote thumbnail : " + e.getMessage());
			e.printStackTrace();
		}
		if (remoteURL == null)
			return null;
		try
		{
			Log.d("bdb", "-- start fetch");

			HttpURLConnection conn = (HttpURLConnection) remoteURL.openConnection();
			conn.addRequestProperty("Accept", "*/*");
			conn.addRequestProperty("Accept-Encoding", "gzip");
			conn.addRequestProperty("Cache-Control", "no-cache");
			conn.addRequestProperty("Pragma", "no-cache");
			conn.addRequestProperty("User-Agent", context.getPackageName());
			conn.setReadTimeout(60 * 1000);
			conn.setConnectTimeout(60 * 1000);

			Log.d("bdb", "wait for response ...");
			// Starts the query
			int response = conn.getResponseCode();
			Log.d("bdb", "got response : " + response + " " + conn.getResponseMessage());
			// Only 200 to 299 count as success, as in fetchImage. Unlike the page fetch, only gzip
			// is requested.
			if (response >= HttpURLConnection.HTTP_OK && response < HttpURLConnection.HTTP_MULT_CHOICE)
			{
				InputStream is = conn.getInputStream();

				if (conn.getContentEncoding() != null && conn.getContentEncoding().equalsIgnoreCase("gzip"))
					is = new GZIPInputStream(is);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				for (int ch; (ch = is.read()) != -1;)
				{
					baos.write((char) ch);
				}

				imageData = baos.toByteArray();

				try
				{
					bitmap = decodeSampledBitmapFromByteArray(imageData, iWidth, iHeight);
				} catch (Exception ex)
				{
					Log.e("bdb", "FAILED DECODE SAMPLED BITMAP" + ex.toString());
					return null;
				}

				Log.d("bdb", "-- saving thumb to local ");

				Setting setting = Setting.load(context);
				if (setting == null)
					setting = new Setting();

				if(setting.getCacheMode() == Setting.CACHE_MODE_DONT_SAVE){
					return bitmap;
				}
				
				String localPath = saveImageToStorage(context, "thumbs", null, null, getThumbnailFilename(komik.getId()), imageData);
				if (localPath != null)
				{
					Log.d("bdb", "-- success save to local with path :  " + localPath);
					// The caller's in-memory komik gets the path as well, so it points at the
					// saved file without a reload.
					komik.setLocalThumbnailUrl(localPath);
					KomikStorage storage = KomikStorage.beginTransaction(context);
					// The stored copy may be newer than this one (marked read, pages cached since),
					// so only its thumbnail path is set.
					Komik stored = storage.findKomikById(komik.getId());
					if (stored != null)
						stored.setLocalThumbnailUrl(localPath);
					else
						storage.putKomik(komik);
					storage.commit(context);
				} else
					Log.d("bdb", "-- unable save to local");

				return bitmap;

			}else{
				Log.e("bdb", "failed fetch remote thumbnail : "+ conn.getResponseMessage());
			}
		} catch (IOException ex)
		{
			Log.e("bdb", "failed fetch remote thumbnail : "+ ex.getMessage());
			ex.printStackTrace();
		}

		return null;
	}

	// return local path if successfully saved to local, else null
	// thumbs|images
	// /folder/to/filename.png
	// android/data/packageName/
	private static String saveImageToStorage(Context context, String imagesOrThumbs, String folder, String subfolder, String filename, byte[] data)
	{
		// Writes data to Android/data/<package>/<imagesOrThumbs>/, then folder/ and subfolder/
		// when given, then filename, all under the external storage root. Each directory level is
		// created in turn and any existing file is overwritten. A subfolder is used only when
		// folder is non-null. Returns null if context is null, storage is not mounted, a directory
		// cannot be made, or the write fails.
		String localPath = null;
		if (context == null)
			return null;

		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED))
			return null;

		File root = Environment.getExternalStorageDirectory();
		File dirCache = null;
		StringBuffer pathCache = new StringBuffer("Android/data/")
		.append(context.getPackageName()).append("/")
		.append(imagesOrThumbs).append("/");

		dirCache = new File(root.getPath(), pathCache.toString());
		// mkdirs returns false for a directory that already exists, so existence is checked first
		// to tell that case apart from a real failure.
		if (!dirCache.exists()){
			if (!dirCache.mkdirs()){
				return null;
			}
		}
		
		if (folder != null)
		{
			pathCache.append(folder).append("/");
			dirCache = new File(root.getPath(), pathCache.toString());
			if (!dirCache.exists()){
				if (!dirCache.mkdirs()){
					return null;
				}
			}
			
			if(subfolder != null){
				pathCache.append(subfolder).append("/");
				dirCache = new File(root.getPath(), pathCache.toString());
				if (!dirCache.exists()){
					if (!dirCache.mkdirs()){
						return null;
					}
				}
			}
		}

		// dirCache is the deepest directory level built above.
		File file = new File(dirCache, filename);
		FileOutputStream os = null;

		try
		{
			os = new FileOutputStream(file, false);
			os.write(data);
			// The path is set only after the write returns, so a failed write returns null even if
			// a partly written file is left on disk.
			localPath = file.getPath();
		} catch (FileNotFoundException e)
		{
			Log.e("bdb", "failed save image : " + e.getMessage());
		} catch (IOException e)
		{
			Log.e("bdb", "failed save image : " + e.getMessage());
		} finally
		{
			if (os != null)
			{
				try
				{
					// A failure to close is ignored. localPath was already set by then, so the
					// path is still returned.
					os.close();
				} catch (IOException e)
				{
				}
			}
		}

		return localPath;

	}// saveImageToStorage

}
