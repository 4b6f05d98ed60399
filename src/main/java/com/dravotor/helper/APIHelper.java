/*
 * Handles server responses given as raw bytes. Each response is parsed as JSON and acted on only
 * when its status is "1" (compared case-insensitively) and it has a data object. An update
 * response turns its optional komik and coretan entries into objects and shows one notification. A
 * sync response bulk inserts the komik and page arrays through DatabaseHelper and reports whether
 * that succeeded. A private preferences flag records whether the core data migration is done.
 */
package com.dravotor.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dravotor.MainActivity;
import com.dravotor.data.Coretan;
import com.dravotor.data.Komik;
import com.dravotor.data.KomikPages;
import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.v3.common.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {
	public static final void handleGetUpdateRequest(Context context, byte[] data) {
		// Decodes the bytes with the platform default charset; invalid JSON or fields of the wrong
		// type are caught below, and the response is then ignored.
		String stringData = new String(data);
		try {
			JSONObject resultObj = new JSONObject(stringData);
			if (!resultObj.isNull("status") && resultObj.getString("status").equalsIgnoreCase("1")) {
				if (!resultObj.isNull("data")) {
					Komik komik = null;
					Coretan coretan = null;
					JSONObject dataObj = resultObj.getJSONObject("data");
					if (!dataObj.isNull("komik")) {
						JSONObject objKomik = dataObj.getJSONObject("komik");
						komik = new Komik();
						komik.parse(objKomik);
					}
					if (!dataObj.isNull("coretan")) {
						JSONObject objCoretan = dataObj.getJSONObject("coretan");
						coretan = new Coretan(objCoretan);
					}
					// Called even when both are null; triggerNotification then shows nothing.
					triggerNotification(context, komik, coretan);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * insert all data : komik and komik pages
	 */
	public static boolean insertSyncResult(Context context, byte[] data) {
		String stringData = new String(data);
		try {
			JSONObject resultObj = new JSONObject(stringData);
			if (!resultObj.isNull("status") && resultObj.getString("status").equalsIgnoreCase("1")) {
				if (!resultObj.isNull("data")) {
					// Stays false when neither array is present, so a data object with no komik
					// and no pages counts as a failure. For example, a successful komik insert
					// followed by a successful pages insert gives true, and no komik with a
					// successful pages insert also gives true.
					boolean success = false;
					JSONObject dataObj = resultObj.getJSONObject("data");
					DatabaseHelper db = new DatabaseHelper(context);
					// If the database cannot be opened, control falls through to return false.
					if (db.open()) {
						if (!dataObj.isNull("komik")) {
							JSONArray array = dataObj.getJSONArray("komik");
							success = db.multipleInsert(Komik.class, array);
						}
						if (!dataObj.isNull("pages")) {
							JSONArray array = dataObj.getJSONArray("pages");
							// A failed komik insert above keeps the whole sync failed.
							success = db.multipleInsert(KomikPages.class, array) && (success || dataObj.isNull("komik"));
						}
						db.close();
						return success;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public final static boolean isDoneMigrateCoreData(Context context) {
		// Defaults to false until setDoneMigrateCoreData has stored true.
		return context.getSharedPreferences("core data migrated", Context.MODE_PRIVATE).getBoolean("done", false);
	}

	public final static void setDoneMigrateCoreData(Context context) {
		// commit writes synchronously, so isDoneMigrateCoreData sees true as soon as this returns.
		context.getSharedPreferences("core data migrated", Context.MODE_PRIVATE).edit().putBoolean("done", true).commit();
	}

	public static final void triggerNotification(Context context, Komik komik, Coretan coretan) {
		if (komik != null || coretan != null) {
			int icon = R.drawable.notif_icon;
			String tickerText = context.getResources().getString(R.string.notif_ticker);
			String contentTitle = context.getResources().getString(R.string.notif_title);
			// With only a coretan the text stays null, so the notification shows just the title
			// and ticker.
			String contentText = null;
			if (komik != null) {
				// Builds "#" plus the volume, a space and the subtitle; for example, volume 12 and
				// subtitle Pulang give "#12 Pulang".
				contentText = new StringBuffer("#").append(komik.getVolume()).append(" ")
						.append(komik.getSubtitle()).toString();
			}

			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// A komik takes precedence: when both are given, only the komik is attached and the
			// coretan is left out.
			if (komik != null) {
				notificationIntent.addCategory("dravotor.intent.category.VIEWER");
				Bundle data = new Bundle();
				data.putString("komik", komik.toString());
				notificationIntent.putExtra("dravotor.intent.extra.NEW_KOMIK", data);
			} else if (coretan != null) {
				notificationIntent.addCategory("dravotor.intent.category.CORETAN");
				Bundle data = new Bundle();
				data.putString("coretan", coretan.toString());
				notificationIntent.putExtra("dravotor.intent.extra.NEW_CORETAN", data);
			}
			// FLAG_CANCEL_CURRENT cancels a matching earlier pending intent, so the newest extras
			// are the ones delivered.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(icon)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setTicker(tickerText);
			mBuilder.setContentIntent(contentIntent);
			Notification myNotification = mBuilder.getNotification();
			// Removes the notification once the user taps it.
			myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed id means each new notification replaces the previous one instead of adding
			// another.
			mNotificationManager.notify(Constant.UPDATE_ID, myNotification);
		}
	}
}
