/*
 * Checks the viewer's share row against a local ComicService that each test starts and stops.
 * Robolectric's package manager is given one app that takes plain-text ACTION_SEND. The test opens
 * the first home cover, waits for the viewer and clicks the share row. It then checks the
 * ShareFragment's title, prefilled link and app list, the intent each app row starts, and the
 * toast shown for empty text.
 */
package com.dravotor.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;
import com.dravotor.AppStart;
import com.dravotor.MainActivity;
import com.dravotor.view.CoverKomikView;
import com.dravotor.viewer.ViewerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Hashtable;

import comicservice.ComicService;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private ComicService service;

	@Before
	public void startService() throws Exception {
		service = AppStart.startService(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopService() {
		service.stop();
	}

	@Test
	public void viewerShareRowOpensTheAppsThatTakeTextWithChatOnFirstAndSendsTheText() {
		// Because this app is registered for ACTION_SEND with type text/plain, it joins the ChatON
		// row in the share list, which is why the list holds 2 rows.
		ResolveInfo messenger = new ResolveInfo();
		messenger.activityInfo = new ActivityInfo();
		messenger.activityInfo.packageName = "com.example.chat";
		messenger.activityInfo.name = "com.example.chat.SendActivity";
		messenger.activityInfo.applicationInfo = new ApplicationInfo();
		messenger.activityInfo.applicationInfo.packageName = "com.example.chat";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
		MainActivity main = AppStart.launchHome();
		// Takes one started intent off Robolectric's queue, so the later getNextStartedActivity
		// calls see only what the share rows start.
		shadowOf(main).getNextStartedActivity();

		AppStart.findShown(((ListView) main.findViewById(R.id.cataloge_listView)).getChildAt(0), CoverKomikView.class).get(0).performClick();
		// The list's count includes its header: 1 header, plus the 4 pages of #20, plus 5 other
		// rows, gives 10.
		AppStart.waitUntil(() -> AppStart.shown(main) instanceof ViewerFragment
				&& ((ListView) AppStart.shown(main).getView().findViewById(R.id.viewer_listView)).getAdapter().getCount() == 1 + 4 + 5, 20000);
		// In the wrapped adapter the 4 pages take positions 0 to 3 and the loading row takes 4, so
		// position 5 is the share row.
		ListView viewer = (ListView) AppStart.shown(main).getView().findViewById(R.id.viewer_listView);
		((HeaderViewListAdapter) viewer.getAdapter()).getWrappedAdapter().getView(4 + 1, null, viewer).performClick();
		AppStart.settle(100);

		ShareFragment share = (ShareFragment) AppStart.shown(main);
		assertEquals("Bagikan #20 Angkot", ((TextView) share.getView().findViewById(R.id.title_textView)).getText().toString());
		EditText text = (EditText) share.getView().findViewById(R.id.share_editText);
		// The prefilled text is the share_url that ComicService builds for komik 20.
		assertEquals(service.getBaseUrl() + "komik/20", text.getText().toString());
		ListView apps = (ListView) share.getView().findViewById(R.id.share_app_listView);
		AppStart.waitUntil(() -> apps.isShown(), 10000);
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals("chaton api", ((Hashtable<?, ?>) apps.getAdapter().getItem(0)).get("config"));

		// Row 1 is the registered app: its intent names SendActivity and carries the edited text
		// as EXTRA_TEXT.
		apps.performItemClick(null, 1, 0);
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals("com.example.chat.SendActivity", sent.getComponent().getClassName());
		assertEquals(text.getText().toString(), sent.getStringExtra(Intent.EXTRA_TEXT));

		// ChatON is not installed: its store page opens
		apps.performItemClick(null, 0, 0);
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("id=com.sec.chaton"));

		// With the text empty, the same row starts nothing and shows the warning toast instead.
		text.setText("");
		apps.performItemClick(null, 1, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.share_warn_empty_text), ShadowToast.getTextOfLatestToast());
	}
}
