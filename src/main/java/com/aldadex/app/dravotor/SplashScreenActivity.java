/*
 * Splash screen that waits two seconds, then opens MainActivity and finishes. On the first run of
 * this install it also schedules the updater service and copies the cache mode, updater flag and
 * last update id from older preference files into the current Setting and UpdateModel. onStart
 * begins the wait and onStop interrupts it, so leaving the screen within two seconds cancels the
 * hand-off.
 */
package com.aldadex.app.dravotor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dravotor.MainActivity;
import com.dravotor.setting.Setting;
import com.aldadex.app.dravotor.services.DravoTorUpdaterService;
import com.aldadex.app.dravotor.util.DravoTorUtil;
import com.aldadex.app.dravotor.v3.common.Constant;
import com.aldadex.app.dravotor.v3.common.UpdateModel;

import java.util.Calendar;

public class SplashScreenActivity extends Activity {
	/**
	 * Set only by the timer thread after its full sleep; startupComplete does nothing while it is
	 * false.
	 */
	private boolean _twoSecondLimitPassed = false;
	/** The running timer; onStop cancels it and onStart starts a new one. */
	private Thread _timer;
	public SplashScreenActivity() {
		
	}
	
	/**
	 * Uses defaults of "0" for the last update id, Setting.CACHE_MODE_SAVE for cache mode and true
	 * for the updater, and loads the current Setting or starts a new one when none is stored; it
	 * returns true in every case.
	 */
	public boolean migrateFromOldConfig() {
		SharedPreferences pOldConfig = this.getSharedPreferences("application:config", Context.MODE_PRIVATE);
		String lastId = pOldConfig.getString("application:config:latest_id", "0");
		
		UpdateModel.setLastUpdateId(this, lastId);
		
		SharedPreferences pOldSetting = this.getSharedPreferences("application:setting", Context.MODE_PRIVATE);
		Setting setting = Setting.load(this);
		if(setting==null) {
			setting = new Setting();
		}
		setting.setCacheMode(pOldSetting.getInt("application:setting:cachemode", Setting.CACHE_MODE_SAVE));
		setting.setUpdaterOn(pOldSetting.getBoolean("application:setting:updater", true));
		setting.save(this);
		
		return true;
	}
	/**
	 * Inside the first-run check, the alarms are scheduled first, then the flag is cleared, then
	 * the old settings are migrated.
	 */
	public void startup() {
		if(DravoTorUtil.isFirstRunOnInstall3(this)) {
			startUpdaterService();
			DravoTorUtil.setFirstRunOnInstall3(this, false);						
			migrateFromOldConfig();
		}
		// Waits 2000 ms off the main thread; startupComplete() then starts MainActivity from this
		// background thread and finishes the splash. An interrupt from onStop ends the wait.
		_timer = new Thread() {
			public void run() {

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
				_twoSecondLimitPassed=true;
				startupComplete();
			}
		};
		_timer.start();
		
	}
	
	public void startupComplete() {
		
		if(_twoSecondLimitPassed) {
			// Opens MainActivity with ACTION_MAIN and the app's own HOME category, then finishes
			// so Back does not return to the splash.
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory("dravotor.intent.category.HOME");
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		intent.getData();
		
		setContentView(R.layout.splash_screen);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Called from onStart; onStop cancels the timer, so a return to this screen starts the
		// only one.
		startup();		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An interrupt during the sleep makes the thread return without calling startupComplete;
		// once the thread has woken, the interrupt no longer stops the hand-off.
		_timer.interrupt();
	}

	/**
	 * The two request codes give two distinct PendingIntents for the same service intent, so both
	 * repeating RTC alarms coexist; setting an alarm with an equal PendingIntent replaces the
	 * earlier one instead of adding another.
	 */
	private void startUpdaterService() {
		Calendar gcalendar = DravoTorUtil.generateUpdateCalendar();
		Calendar gcalendar2 = DravoTorUtil.generateUpdateCalendar2();
		Intent i = new Intent(SplashScreenActivity.this, DravoTorUpdaterService.class);
		PendingIntent repeatIntent1 = PendingIntent.getService(this, Constant.REQ_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent repeatIntent2 = PendingIntent.getService(this, Constant.REQ_CODE_2, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.setRepeating(AlarmManager.RTC, gcalendar.getTimeInMillis(), Constant.UPDATER_REPEAT_INTERVAL, repeatIntent1);
		alarmMgr.setRepeating(AlarmManager.RTC, gcalendar2.getTimeInMillis(), Constant.UPDATER_REPEAT_INTERVAL, repeatIntent2);
	}

}
