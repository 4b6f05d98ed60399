// Stand-in for the ChatON messenger's client API (com.sec.chaton.clientapi), which no registry here
// serves: asks the PackageManager whether the messenger is installed, and opens its store page.
package com.sec.chaton.clientapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class UtilityAPI {
	static final String PACKAGE_NAME = "com.sec.chaton";

	public static boolean isChatONInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void openChatONDownloadPage(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
