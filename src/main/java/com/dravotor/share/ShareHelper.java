/*
 * Uses the package manager for plain-text sharing: getShareApps lists activities that accept a
 * text/plain send intent, and shareToApp starts one of them with the message as extra text.
 */
package com.dravotor.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ShareHelper {
	
	/**
	 * get all apps (ResolveInfo) that are able to receive a plain text send intent
	 */
	public static List<ResolveInfo> getShareApps(Context context) {
		PackageManager pm = context.getPackageManager();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		
		// MATCH_DEFAULT_ONLY keeps only activities in the default category, which implicit
		// startActivity calls need.
		return pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
	}
	
	/**
	 * share to selected app
	 */
	public static void shareToApp(Context context, ResolveInfo info, String shareMessage) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// Naming the exact class sends the intent straight to the chosen activity, with no
		// chooser.
		shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);		
		context.startActivity(shareIntent);
	}
}
