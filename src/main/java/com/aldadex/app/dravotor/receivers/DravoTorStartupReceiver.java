/*
 * Schedules DravoTorUpdaterService on two repeating RTC alarms for any broadcast it receives,
 * without reading the intent. The alarms start at the times from generateUpdateCalendar and
 * generateUpdateCalendar2 and share Constant.UPDATER_REPEAT_INTERVAL.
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

public class DravoTorStartupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		 Calendar gcalendar = DravoTorUtil.generateUpdateCalendar();
		 Calendar gcalendar2 = DravoTorUtil.generateUpdateCalendar2();
		 Intent i = new Intent(context, DravoTorUpdaterService.class);
		 // Constant.REQ_CODE and Constant.REQ_CODE_2 keep the two PendingIntents distinct, and
		 // matching the codes used elsewhere lets a new run replace earlier alarms.
		 PendingIntent repeatIntent1 = PendingIntent.getService(context, Constant.REQ_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
	   	 PendingIntent repeatIntent2 = PendingIntent.getService(context, Constant.REQ_CODE_2, i, PendingIntent.FLAG_UPDATE_CURRENT);
	   	 AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	   	 alarmMgr.setRepeating(AlarmManager.RTC, gcalendar.getTimeInMillis(), Constant.UPDATER_REPEAT_INTERVAL, repeatIntent1);
	   	 alarmMgr.setRepeating(AlarmManager.RTC, gcalendar2.getTimeInMillis(), Constant.UPDATER_REPEAT_INTERVAL, repeatIntent2);
	}
}
