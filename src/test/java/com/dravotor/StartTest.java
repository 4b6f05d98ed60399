/*
 * Checks app start behaviour with one ComicService per test, started in @Before and stopped in
 * @After. The tests cover these cases: splash to home, the two repeating daily alarms aimed at
 * DravoTorUpdaterService, the what's-new screen on the first start only, a tapped notification
 * opening ViewerFragment with back returning to HomeFragment, menu routing, and the splash timer
 * across pause and resume. Activities come from AppStart.launch or Robolectric.buildActivity.
 * Background loading is awaited with AppStart.waitUntil before storage or alarms are read.
 */
package com.dravotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.SplashScreenActivity;
import com.aldadex.app.dravotor.services.DravoTorUpdaterService;
import com.dravotor.coretan.CoretanFragment;
import com.dravotor.helper.APIHelper;
import com.dravotor.home.HomeFragment;
import com.dravotor.setting.SettingActivity;
import com.dravotor.storage.KomikStorage;
import com.dravotor.viewer.ViewerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import comicservice.ComicService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private ComicService service;
	private Context context;

	@Before
	public void startService() throws Exception {
		context = RuntimeEnvironment.getApplication();
		service = AppStart.startService(context);
	}

	@After
	public void stopService() {
		service.stop();
	}

	@Test
	public void splashLeadsToHomeListAndFirstRunSetsBothDailyAlarms() {
		MainActivity main = AppStart.launch(MainActivity.class);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
		// Waits for the first catalogue load to reach KomikStorage, with a 20000 limit, so
		// start-up has finished before the scheduled alarms are inspected.
		AppStart.waitUntil(() -> KomikStorage.beginTransaction(main).getKomiks() != null, 20000);

		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Exactly two alarms are expected, and each must fire at hour 3 or hour 15, repeat every
		// INTERVAL_DAY and carry an intent for DravoTorUpdaterService.
		assertEquals(2, alarms.size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			// Calendar.getInstance uses the default time zone, so the hour checked is the local
			// clock hour of the trigger time.
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.getTriggerAtMs());
			assertTrue(at.get(Calendar.HOUR_OF_DAY) == 3 || at.get(Calendar.HOUR_OF_DAY) == 15);
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
			assertEquals(DravoTorUpdaterService.class.getName(),
					shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		}
	}

	@Test
	public void whatsNewOpensOnTheFirstStartOnly() {
		MainActivity first = AppStart.launch(MainActivity.class);
		assertEquals(WhatsNew0to36Activity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		// A second MainActivity built in the same test must start nothing; getNextStartedActivity
		// returns null when nothing was queued.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void notifiedKomikOpensInTheViewerAndBackReturnsToHome() {
		AppStart.launch(MainActivity.class);
		AppStart.waitUntil(() -> KomikStorage.beginTransaction(context).getKomiks() != null, 20000);
		// Fires the notification for comic id 15, taken from the catalogue that was just stored.
		APIHelper.triggerNotification(context, KomikStorage.beginTransaction(context).findKomikById("15"), null);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Unwraps the notification's PendingIntent to the Intent it saved, so MainActivity below
		// is started with exactly what a tap would deliver.
		Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
		// Lets queued fragment work run before the container is read.
		AppStart.settle(500);
		ViewerFragment viewer = (ViewerFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		TextView header = (TextView) viewer.getView().findViewById(R.id.title_textView);
		// The expected header is '#', the id, a space and the title, which here is 15 and
		// Layangan.
		assertEquals("#15 Layangan", header.getText().toString());

		// Back from the viewer must leave HomeFragment in the container.
		main.onBackPressed();
		AppStart.settle(100);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
	}

	@Test
	public void menuOpensCoretanListAndSettings() {
		MainActivity main = AppStart.launch(MainActivity.class);
		// Drains the what's-new start of this first launch so that the settings check below reads
		// the settings intent and not that one.
		shadowOf(main).getNextStartedActivity();

		shadowOf(main).clickMenuItem(R.id.menu_coretan);
		AppStart.settle(100);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CoretanFragment);

		shadowOf(main).clickMenuItem(R.id.menu_setting);
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingTheSplashCancelsItsTimerAndComingBackStartsOne() {
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// Pausing and stopping before the splash timer fires must cancel it, so after 2500 ms of
		// settling nothing has been started.
		splash.pause().stop();
		AppStart.settle(2500);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());

		// Restart and resume start a new timer; after it elapses exactly one start is queued, and
		// the second null check proves there is not a second one.
		splash.restart().resume();
		AppStart.settle(2500);
		assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
