/*
 * Opens SettingActivity from the home menu against a fresh ComicService and drives its ListView
 * rows by position. Row 0 is cache mode, 1 the image size spinner, 2 clear cache, 3 the updater, 4
 * reset, 5 terms, 6 feedback mail and 7 about. Changes are checked twice, once through
 * Setting.load and once through freshly inflated rows, so both the saved values and what the
 * screen rebuilds from them are covered.
 */
package com.dravotor.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.util.DravoTorUtil;
import com.dravotor.AboutActivity;
import com.dravotor.AppStart;
import com.dravotor.MainActivity;
import com.dravotor.TOSActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import comicservice.ComicService;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private ComicService service;
	private SettingActivity settings;
	private ListView list;

	@Before
	public void openSettings() throws Exception {
		service = AppStart.startService(RuntimeEnvironment.getApplication());
		MainActivity main = AppStart.launchHome();
		// Drains the what's-new start so that the settings intent is the one read next.
		shadowOf(main).getNextStartedActivity();
		shadowOf(main).clickMenuItem(R.id.menu_setting);
		settings = AppStart.follow(main, SettingActivity.class);
		list = (ListView) settings.findViewById(android.R.id.list);
	}

	@After
	public void stopService() {
		service.stop();
	}

	/**
	 * Each call inflates a new view for the position with no convertView, so it shows the current
	 * state rather than the view that was clicked.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void cacheModeImageSizeAndUpdaterAreSavedShownAgainAndReset() {
		row(0).findViewById(R.id.checkBox_no_save).performClick();
		Spinner spinner = (Spinner) row(1).findViewById(R.id.setting_view_image_size_spinner);
		// Calls the listener directly with position 1, as choosing the second size would.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
		((CheckBox) row(3).findViewById(R.id.checkBox_updater)).performClick();

		Setting saved = Setting.load(settings);
		assertEquals(Setting.CACHE_MODE_DONT_SAVE, saved.getCacheMode());
		assertEquals(Setting.SIZE_MEDIUM, saved.getImageSetting());
		assertFalse(saved.isUpdaterOn());
		assertTrue(((RadioButton) row(0).findViewById(R.id.checkBox_no_save)).isChecked());
		assertEquals(1, ((Spinner) row(1).findViewById(R.id.setting_view_image_size_spinner)).getSelectedItemPosition());
		assertFalse(((CheckBox) row(3).findViewById(R.id.checkBox_updater)).isChecked());

		// The reset row shows its toast and restores save mode, large images and the updater
		// switched on.
		row(4).performClick();
		assertEquals(settings.getString(R.string.wording_app_has_been_reset), ShadowToast.getTextOfLatestToast());
		Setting reset = Setting.load(settings);
		assertEquals(Setting.CACHE_MODE_SAVE, reset.getCacheMode());
		assertEquals(Setting.SIZE_LARGE, reset.getImageSetting());
		assertTrue(reset.isUpdaterOn());
	}

	@Test
	public void cacheSizeIsShownAndClearedAfterTheDialog() throws Exception {
		File cached = new File(Environment.getExternalStorageDirectory(), "Android/data/" + settings.getPackageName() + "/images/large/20/page-1.jpg");
		cached.getParentFile().mkdirs();
		// 2500 bytes under the app's external large-image folder; the row must show this as 2 KB.
		Files.write(cached.toPath(), new byte[2500]);
		View clearCache = row(2);
		// The size appears after a delay, so the test waits up to 5000 for the text.
		AppStart.waitUntil(() -> "2 KB".equals(((TextView) clearCache.findViewById(R.id.setting_list_item_cache_size)).getText().toString()), 5000);

		clearCache.performClick();
		// The cache is cleared only after the dialog's positive button is pressed, and
		// getCacheSize must then be 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.waitUntil(() -> settings.getString(R.string.wording_cache_cleared).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(0, DravoTorUtil.getCacheSize(settings));
	}

	@Test
	public void termsAboutAndFeedbackOpenTheirScreens() {
		// Rows are clicked in the order 5, 7, 6; each start is read with follow or
		// getNextStartedActivity before the next click.
		row(5).performClick();
		TOSActivity tos = AppStart.follow(settings, TOSActivity.class);
		assertEquals(tos.getString(R.string.wording_tos), ((TextView) tos.findViewById(R.id.info_textView)).getText().toString());

		row(7).performClick();
		AboutActivity about = AppStart.follow(settings, AboutActivity.class);
		assertEquals("DravoTor versi 3.6", ((TextView) about.findViewById(R.id.info_textView)).getText().toString());

		row(6).performClick();
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@dravotor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The feedback body must carry the device, the app version, the settings with an image
		// setting key, and a log section.
		assertTrue(body.contains("device : robolectric/"));
		assertTrue(body.contains("app version : 3.6"));
		assertTrue(body.contains("\"image setting\""));
		assertTrue(body.contains("log : "));
	}
}
