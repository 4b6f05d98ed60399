/*
 * Schedules DravoTorUpdaterService on two repeating RTC alarms whenever a broadcast reaches this
 * receiver, ignoring the intent's contents. Their start times come from generateUpdateCalendar and
 * generateUpdateCalendar2, and both repeat every Constant.UPDATER_REPEAT_INTERVAL.
 */
package com.aldadex.app.dravotor.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.aldadex.app.dravotor.services.DravoTorUpdaterService;
import com.aldadex.app.dravotor.util.DravoTorUtil;
import com.aldadex.app.dravotor.v3.common.Constant;

import java.util.Calendar;

public class DravoTorExternalStorageAvailableReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
	     Calendar gcalendar = DravoTorUtil.generateUpdateCalendar();
	     Calendar gcalendar2 = DravoTorUtil.generateUpdateCalendar2();
		 Intent i = new Intent(context, DravoTorUpdaterService.class);
		 // Reusing SplashScreenActivity's request codes means each run replaces the existing
		 // alarms rather than adding more.
		 PendingIntent repeatIntent1 = PendingIntent.getService(context, Constant.REQ_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
	   	 PendingIntent repeatIntent2 = PendingIntent.getService(context, Constant.REQ_CODE_2, i, PendingIntent.FLAG_UPDATE_CURRENT);
	   	 AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	   	 alarmMgr.setRepeating(AlarmManager.RTC, gcalendar.getTimeInMillis(), Constant.UPDATER_REPEAT_INTERVAL, repeatIntent1);
	   	 alarmMgr.setRepeating(AlarmManager.RTC, gcalendar2.getTimeInMillis(), Constant.UPDATER_REPEAT_INTERVAL, repeatIntent2);
	}
}
