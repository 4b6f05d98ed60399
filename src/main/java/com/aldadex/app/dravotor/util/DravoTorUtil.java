/*
 * Static helpers used across the app: turning a raw date-time string into a day, Indonesian month
 * name and year label, computing the next daily update time, clearing or measuring the app's
 * folder on external storage, keeping two first-run flags in SharedPreferences, and posting the
 * new-komik notification. The methods hold no state of their own. The storage helpers build the
 * same path prefix and hand it to the recursive walkers removeFile or dirSize. Each flag's getter
 * and setter work on the same preference file.
 */
package com.aldadex.app.dravotor.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.dravotor.MainActivity;
import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.v3.common.Constant;
import com.aldadex.app.dravotor.v3.ds.Komik;

import java.io.File;
import java.util.Calendar;
import java.util.StringTokenizer;

public class DravoTorUtil 
{	
	/**
	 * Each first-run flag lives in its own preference file under the key "flag", so the two are
	 * read and set independently.
	 */
	private static final String  FIRST_TIME_ON_INSTALL_FLAG_FILENAME_3 = "application:v3:first-time-on-install-flag-3";
	private static final String  FIRST_TIME_ON_INSTALL_FLAG_FILENAME = "application:v3:first-time-on-install-flag";
	
	
	/**
	 * Keeps only the text before the first space, splits it on '-' into year, month and day, and
	 * returns day, month name and year separated by spaces; the time part is ignored.
	 */
	public static final String dateFormatter(String rawDate)
	{
		/**
		 * 2012-01-01 00:00:00 
		 * 0123456789
		 * 
		 */
		
		StringTokenizer spliteDateAndTime = new StringTokenizer(rawDate, " ");
		String date = spliteDateAndTime.nextToken();
		
		StringTokenizer splitDate = new StringTokenizer(date,"-");
    	String year = splitDate.nextToken();
    	String month = splitDate.nextToken();
    	String day = splitDate.nextToken();
    	
    	// The day token is copied as it is, so a leading zero stays: a day token of 09 prints as
    	// "09".
    	StringBuffer buf = new StringBuffer(day);
    	buf.append(" ");
    	
    	// parseInt drops leading zeros, so month 03 becomes 3 and maps to Maret; a value outside 1
    	// to 12 falls back to Januari through the default case.
    	switch(Integer.parseInt(month))
    	{
    	case 1:  
    	{
    		buf.append("Januari");
    		break;
    	}
    	case 2:
    	{
    		buf.append("Februari");
    		break;
    	}
    	case 3:
    	{
    		buf.append("Maret");
    		break;
    	}
    	case 4:
    	{
    		buf.append("April");
    		break;
    	}
    	case 5:
    	{
    		buf.append("Mei");
    		break;
    	}
    	case 6:
    	{
    		buf.append("Juni");
    		break;
    	}
    	case 7:
    	{
    		buf.append("Juli");
    		break;
    	}
    	case 8:
    	{
    		buf.append("Agustus");
    		break;
    	}
    	case 9:
    	{
    		buf.append("September");
    		break;
    	}
    	case 10:
    	{
    		buf.append("Oktober");
    		break;
    	}
    	case 11:
    	{
    		buf.append("Nopember");
    		break;
    	}
    	case 12:
    	{
    		buf.append("Desember");
    		break;
    	}
    	default:
    	{
    		buf.append("Januari");
    		break;
    	}
    	}
    	
    	buf.append(" ");
    	buf.append(year);
    	
    	return buf.toString();
	}
	
	/**
	 * Returns today at the update hour if that hour has not yet come, otherwise tomorrow at that
	 * hour. Adding to DAY_OF_WEEK moves the date forward one day, rolling into the next month or
	 * year as needed. Only the hour is set, so minutes, seconds and milliseconds keep their
	 * current values.
	 */
	public static final Calendar generateUpdateCalendar()
	{
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if(hour >= Constant.UPDATE_HOUR)
		{
			cal.add(Calendar.DAY_OF_WEEK, 1);
		}			
		cal.set(Calendar.HOUR_OF_DAY, Constant.UPDATE_HOUR);
		return cal;
	}
	
	/**
	 * Same rule as generateUpdateCalendar, using the second update hour.
	 */
	public static final Calendar generateUpdateCalendar2()
	{
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if(hour >= Constant.UPDATE_HOUR_2)
		{
			cal.add(Calendar.DAY_OF_WEEK, 1);
		}
		cal.set(Calendar.HOUR_OF_DAY, Constant.UPDATE_HOUR_2);
		return cal;
	}
	
	public static String getDeviceId(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
	
	/**
	 * Targets the images folder inside the app's folder on external storage; nothing happens when
	 * it does not exist.
	 */
	public static final void clearImages(Context context)
	{
		File root = Environment.getExternalStorageDirectory();
		
		StringBuffer rootPathBuff = new StringBuffer(root.getPath());
		rootPathBuff.append("/Android/data/");	
		rootPathBuff.append(context.getPackageName());
		rootPathBuff.append("/images/");
		
		
		File file = new File(rootPathBuff.toString());
		if(file.exists())
		{
			removeFile(file);
		}
	}
	
	/**
	 * Targets the thumbs folder inside the app's folder on external storage; nothing happens when
	 * it does not exist.
	 */
	public static final void clearThumb(Context context)
	{
		File root = Environment.getExternalStorageDirectory();
		
		StringBuffer rootPathBuff = new StringBuffer(root.getPath());
		rootPathBuff.append("/Android/data/");	
		rootPathBuff.append(context.getPackageName());
		rootPathBuff.append("/thumbs/");
		
		
		File file = new File(rootPathBuff.toString());
		if(file.exists())
		{
			removeFile(file);
		}
	}
	
	/**
	 * Targets the app's whole folder on external storage, which contains the images and thumbs
	 * folders used above.
	 */
	public static final void clearCache(Context context)
	{
		File root = Environment.getExternalStorageDirectory();
		
		StringBuffer rootPathBuff = new StringBuffer(root.getPath());
		rootPathBuff.append("/Android/data/");	
		rootPathBuff.append(context.getPackageName());
		rootPathBuff.append("/");
		
		
		File file = new File(rootPathBuff.toString());
		if(file.exists())
		{
			removeFile(file);
		}
	}
	
	/**
	 * Sums the byte sizes of the files under the app's folder on external storage; returns 0 when
	 * the folder is missing.
	 */
	public static final long getCacheSize(Context context)
	{
		File root = Environment.getExternalStorageDirectory();
		
		StringBuffer rootPathBuff = new StringBuffer(root.getPath());
		rootPathBuff.append("/Android/data/");	
		rootPathBuff.append(context.getPackageName());
		rootPathBuff.append("/");
		
		
		File file = new File(rootPathBuff.toString());
		if(file.exists())
		{
			return dirSize(file);
		}
		
		return 0;
	}
	
	/**
	 * Recurses into subfolders and adds file lengths, so the total covers the whole tree; folder
	 * entries add nothing themselves.
	 */
	private static long dirSize(File dir) 
	{
	    long result = 0;
	    File[] fileList = dir.listFiles();
	    
	    for(int i = 0; i < fileList.length; i++) 
	    {
	        if(fileList[i].isDirectory())
	        {
	            result += dirSize(fileList[i]);
	        } 
	        else 
	        {
	            result += fileList[i].length();
	        }
	    }
	    
	    return result;
	}
	
	public static void removeFile(File fileToBeRemoved)
	{
		// listFiles returns null for a plain file, so a file passed in directly is deleted; for a
		// folder, each plain file in its tree is deleted through recursion.
		File[] fileList = fileToBeRemoved.listFiles();
		
		if(fileList != null)
		{
			for (int i = 0; i < fileList.length; i++) 
		    {			
				if (fileList[i].isDirectory()) 
				{
								removeFile(fileList[i]);
				}
				else
				{
					fileList[i].delete();
				}
			}
		}
		else
		{
			fileToBeRemoved.delete();
		}
	}
	
	/**
	 * Defaults to true until setFirstRunOnInstall2 stores a value, so a fresh install reads as a
	 * first run.
	 */
	public static boolean isFirstRunOnInstall2(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences(FIRST_TIME_ON_INSTALL_FLAG_FILENAME, Context.MODE_PRIVATE);
		return prefs.getBoolean("flag", true);
	}
	
	public static void setFirstRunOnInstall2(Context ctx, boolean flag)
	{
		SharedPreferences prefs = ctx.getSharedPreferences(FIRST_TIME_ON_INSTALL_FLAG_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("flag", flag);
		// commit writes synchronously, so a read right after sees the new value.
		edit.commit();
	}
	
	/**
	 * Defaults to true until setFirstRunOnInstall3 stores a value; independent of the other flag.
	 */
	public static boolean isFirstRunOnInstall3(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences(FIRST_TIME_ON_INSTALL_FLAG_FILENAME_3, Context.MODE_PRIVATE);
		return prefs.getBoolean("flag", true);
	}
	
	public static void setFirstRunOnInstall3(Context ctx, boolean flag)
	{
		SharedPreferences prefs = ctx.getSharedPreferences(FIRST_TIME_ON_INSTALL_FLAG_FILENAME_3, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("flag", flag);
		edit.commit();
	}
	
	/**
	 * Builds a notification for the given komik whose tap opens MainActivity, with the komik's id,
	 * volume, subtitle and share url in a Bundle extra.
	 */
	public static void triggerNotification(Context ctx, Komik komik)
	{

	    int icon = R.drawable.notif_icon;        // icon from resources
	    String tickerText = ctx.getResources().getString(R.string.notif_ticker);              // ticker-text
	    String contentTitle = ctx.getResources().getString(R.string.notif_title);
	    // The text reads "#", volume, a space, then subtitle: volume "12" and subtitle "Title"
	    // give "#12 Title".
	    String contentText  = new StringBuffer("#")
	    .append(komik.getVolume())
	    .append(" ")
	    .append(komik.getSubtitle())
	    .toString();
	    
	    Intent notificationIntent = new Intent(ctx, MainActivity.class); 
	    notificationIntent.setAction(Intent.ACTION_MAIN);
	    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    notificationIntent.addCategory("dravotor.intent.category.VIEWER");
	    
	    Bundle data = new Bundle();
	    data.putString("komik id", komik.getId());
	    data.putString("volume", komik.getVolume());
	    data.putString("subtitle", komik.getSubtitle());
	    data.putString("share url", komik.getShare());
	    notificationIntent.putExtra("dravotor.intent.extra.NEW_KOMIK", data);
	    
	    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
	    // extras always carry the latest komik.
	    PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
		.setSmallIcon(icon)
		.setContentTitle(contentTitle)
		.setContentText(contentText)
		.setTicker(tickerText);
		
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.getNotification();
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager mNotificationManager =
		    		(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the fixed Constant.UPDATE_ID replaces any earlier update notification
		// instead of adding another.
		mNotificationManager.notify(Constant.UPDATE_ID, notification);
	    
	}
}
