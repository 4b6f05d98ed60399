// Stand-in for the ChatON messenger's client API (com.sec.chaton.clientapi), which no registry here
// serves: hands the text to the messenger app by intent.
package com.sec.chaton.clientapi;

import android.content.Context;
import android.content.Intent;

public class MessageAPI {
	public static void sendTextMessage(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(UtilityAPI.PACKAGE_NAME);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
