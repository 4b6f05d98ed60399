/*
 * Shows the about text in the shared info layout, filling the wording_about format with the app
 * name and the version name.
 */
package com.dravotor;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;

public class AboutActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		// If the package lookup fails the version stays empty, so the text still shows.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.info_textView)).setText(getString(R.string.wording_about, getString(R.string.app_name), version));
	}
}
