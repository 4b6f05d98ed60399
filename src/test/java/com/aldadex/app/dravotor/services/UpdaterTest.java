/*
 * Tests the updater service end to end against a local ComicService, which is started before each
 * test and stopped after it. fire sends a scheduled alarm's PendingIntent, creates the service
 * that the alarm asked for and waits for two more requests. Notifications are read from
 * Robolectric's NotificationManager shadow. The tests cover the new-komik notice and its tap into
 * the viewer, silence on a run with nothing new, numeric id comparison, the updater-off setting,
 * alarms set again after boot, and stopping only after both fetches.
 */
package com.aldadex.app.dravotor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;
import com.dravotor.AppStart;
import com.dravotor.MainActivity;
import com.dravotor.coretan.CoretanFragment;
import com.dravotor.data.Komik;
import com.dravotor.setting.Setting;
import com.dravotor.storage.CoretanStorage;
import com.dravotor.storage.KomikStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import comicservice.ComicService;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ComicService service;

	@Before
	public void startService() throws Exception {
		service = AppStart.startService(context);
	}

	@After
	public void stopService() {
		service.stop();
	}

	private AlarmManager alarms() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Fires the given alarm as Android does, and runs the service it starts until both fetches end. */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		// Counting first lets the wait below require two new requests, the komik fetch and the
		// coretan fetch, whatever came before.
		int requests = service.requests.size();
		alarm.operation.send();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric only records startService, so the service is built and created here from the
		// recorded intent.
		Robolectric.buildService(DravoTorUpdaterService.class, started).create();
		AppStart.waitUntil(() -> service.requests.size() >= requests + 2, 10000);
		// Gives the service time to post its notifications after the responses arrive.
		AppStart.settle(500);
	}

	@Test
	public void alarmStartsTheUpdaterWhichNotifiesANewerKomikThatOpensInTheViewer() throws Exception {
		AppStart.launchHome();
		// Publishes a komik newer than those stored at launch, so the updater has something to
		// announce.
		service.publishKomik("Baru", 2);
		fire(shadowOf(alarms()).getScheduledAlarms().get(0));

		assertEquals(1, notifications().size());
		assertEquals("#21 Baru", shadowOf(notifications().get(0)).getContentText());
		// The coretan fetch runs on the same alarm and stores ten coretans.
		assertEquals(10, CoretanStorage.beginTransaction(context).getCoretans().size());

		// getSavedIntent gives the intent the notification would deliver, so building MainActivity
		// with it follows a real tap.
		Intent tapped = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
		AppStart.waitUntil(() -> "#21 Baru".equals(((TextView) AppStart.shown(main).getView().findViewById(R.id.title_textView)).getText().toString()), 10000);
	}

	@Test
	public void noNotificationWhenTheNewestKomikIsStoredAndNoCoretanIsNew() throws Exception {
		AppStart.launchHome();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getScheduledAlarms().get(0);
		// The first run after launch still has a new coretan to announce, so one notification
		// comes before the check that matters.
		fire(alarm);
		// the first run stores the coretan and tells of the newest, which opens the coretan list
		assertEquals(1, notifications().size());
		Intent tapped = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		String coretan = tapped.getBundleExtra("dravotor.intent.extra.NEW_CORETAN").getString("coretan");
		assertEquals("15", new JSONObject(coretan).getString("coretan_id"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
		AppStart.settle(100);
		assertTrue(AppStart.shown(main) instanceof CoretanFragment);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

		// The second firing finds nothing new on either side, so no notification may appear.
		fire(alarm);
		assertEquals(0, notifications().size());
	}

	@Test
	public void komikIdsCompareAsNumbers() throws Exception {
		Komik stored = new Komik();
		// Stored id 9 against the service's 20: as strings "9" sorts after "20", so a notice for
		// #20 shows the ids are compared as numbers.
		stored.setId("9");
		KomikStorage storage = KomikStorage.beginTransaction(context);
		storage.putKomik(stored);
		storage.commit(context);
		// Created without an intent, as a plain service start.
		Robolectric.buildService(DravoTorUpdaterService.class).create();
		AppStart.waitUntil(() -> !notifications().isEmpty(), 10000);
		assertEquals("#20 Angkot", shadowOf(notifications().get(0)).getContentText());
	}

	@Test
	public void updaterOffFetchesNothing() {
		Setting setting = new Setting();
		setting.setUpdaterOn(false);
		setting.save(context);
		Robolectric.buildService(DravoTorUpdaterService.class).create();
		// Nothing is awaited here, so a fixed second gives any fetch that should not happen time
		// to show up.
		AppStart.settle(1000);
		assertEquals(0, service.requests.size());
		assertEquals(0, notifications().size());
	}

	@Test
	public void bootAndExternalStorageSetBothAlarmsAgain() {
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE }) {
			// Both alarms are cleared before each broadcast, so a count of two proves the receiver
			// scheduled them again.
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
				alarms().cancel(alarm.operation);
			}
			context.sendBroadcast(new Intent(action));
			AppStart.settle(100);
			assertEquals(action, 2, shadowOf(alarms()).getScheduledAlarms().size());
		}
	}

	@Test
	public void theServiceStopsItselfOnlyWhenBothFetchesAreDone() {
		Setting setting = new Setting();
		setting.setUpdaterOn(false);
		setting.save(context);
		DravoTorUpdaterService updater = Robolectric.buildService(DravoTorUpdaterService.class).create().get();
		// With the updater off no fetch runs; one onUpdateDone call reports a single finished
		// fetch, which must not stop the service.
		updater.onUpdateDone();
		assertFalse(shadowOf(updater).isStoppedBySelf());
	}
}
