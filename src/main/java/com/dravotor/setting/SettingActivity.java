/*
 * Shows the settings screen by inflating its layout and adding a new SettingFragment into the
 * fragment container under the SETTING_FRAGMENT tag each time onCreate runs.
 */
package com.dravotor.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.aldadex.app.dravotor.R;

public class SettingActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_setting);
		
		SettingFragment fragment = SettingFragment.newInstance();
		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction fTransaction = fManager.beginTransaction();
		
		fTransaction.add(R.id.fragment_container, fragment, "SETTING_FRAGMENT");
		// commit schedules the add on the main thread, so the fragment is attached after this
		// method returns.
		fTransaction.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
