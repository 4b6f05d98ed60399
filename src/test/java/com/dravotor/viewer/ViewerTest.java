/*
 * Robolectric tests of the comic viewer, run against a local ComicService that is started on a
 * free port before each test and stopped after it. Some tests restart the service on the same
 * port, so the address the app has saved still reaches it. Most tests either open the first home
 * cover or launch MainActivity with a viewer notification intent, then use awaitEpisode to wait
 * for the episode's title, row count and images. Together they cover moving between episodes,
 * related covers and the read list sent with them, page caching by size and cache mode, retry rows
 * after failed fetches, rotation, and the related request's form.
 */
package com.dravotor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;
import com.dravotor.AppStart;
import com.dravotor.MainActivity;
import com.dravotor.data.Komik;
import com.dravotor.data.KomikPages;
import com.dravotor.home.HomeFragment;
import com.dravotor.model.RelatedEpisodesRequest;
import com.dravotor.setting.Setting;
import com.dravotor.storage.KomikStorage;
import com.dravotor.view.CoverKomikView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import comicservice.ComicService;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	private ComicService service;
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		// Reports external storage as mounted, which the caching test relies on when it checks
		// that a cached page file exists.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = AppStart.startService(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopService() {
		service.stop();
	}

	@Test
	public void coverOpensViewerWithPagesNavigationAndRelatedThenBackWalksTheEpisodesRead() {
		main = AppStart.launchHome();
		ListView home = (ListView) main.findViewById(R.id.cataloge_listView);
		AppStart.findShown(home.getChildAt(0), CoverKomikView.class).get(0).performClick();
		ViewerAdapter adapter = awaitEpisode("#20 Angkot", 4);

		// pages, loading (done), share, navigation, related, ad
		assertEquals(4 + 5, adapter.getCount());
		// Row 6 is the navigation row: the 4 pages take positions 0 to 3, the loading row 4 and
		// the share row 5; on #20 only the previous button shows.
		assertEquals(View.VISIBLE, row(adapter, 6).findViewById(R.id.button_prev).getVisibility());
		assertEquals(View.GONE, row(adapter, 6).findViewById(R.id.button_next).getVisibility());
		// Waits until the related row, second to last before the ad row, holds RELATED_COUNT
		// covers.
		AppStart.waitUntil(() -> relatedCovers(adapter).getChildCount() == ComicService.RELATED_COUNT, 10000);
		// Opening an episode marks it as read in storage.
		assertTrue(KomikStorage.beginTransaction(main).findKomikById("20").isRead());

		row(adapter, 6).findViewById(R.id.button_prev).performClick();
		awaitEpisode("#19 Warung Kopi", 3);
		// Opening #19 sends a second related request; it names komik 19 and lists 20 among the
		// read episodes, since #20 was marked read above.
		AppStart.waitUntil(() -> service.requests("related").size() == 2, 10000);
		assertEquals("19", ComicService.first(service.requests("related").get(1), "komik_id"));
		assertTrue(service.requests("related").get(1).get("read_episodes[]").contains("20"));

		AppStart.waitUntil(() -> relatedCovers(adapter).getChildCount() > 0, 10000);
		// ComicService sorts unread komiks by their distance from 19; 20 is read and left out, so
		// 18 is nearest and its cover comes first, giving #18.
		relatedCovers(adapter).getChildAt(0).performClick();
		awaitEpisode("#18 Sahur", 2);

		// Each back press returns to the episode read before it, 18 to 19 to 20, and the last
		// press reaches HomeFragment.
		main.onBackPressed();
		awaitEpisode("#19 Warung Kopi", 3);
		main.onBackPressed();
		awaitEpisode("#20 Angkot", 4);
		main.onBackPressed();
		AppStart.settle(100);
		assertTrue(AppStart.shown(main) instanceof HomeFragment);
	}

	@Test
	public void pagesAreCachedAtTheSizeSettingNamesAndReadBackUnlessCacheModeIsTwo() throws Exception {
		Setting setting = new Setting();
		// With the small size chosen, only the small image of a page gets a local path, while the
		// large one stays null.
		setting.setImageSetting(Setting.SIZE_SMALL);
		setting.save(RuntimeEnvironment.getApplication());
		main = AppStart.launchHome();
		AppStart.findShown(((ListView) main.findViewById(R.id.cataloge_listView)).getChildAt(0), CoverKomikView.class).get(0).performClick();
		awaitEpisode("#20 Angkot", 4);
		KomikPages page = KomikStorage.beginTransaction(main).findKomikById("20").getPages().get(0);
		assertNull(page.getImageLargeLocal());
		assertTrue(new File(page.getImageSmallLocal()).isFile());

		// the service is gone: the cached pages still show
		service.stop();
		// With the service stopped, reopening #20 still reaches all 4 pages, because they are read
		// back from the cached files.
		main.onBackPressed();
		AppStart.settle(100);
		AppStart.findShown(((ListView) main.findViewById(R.id.cataloge_listView)).getChildAt(0), CoverKomikView.class).get(0).performClick();
		awaitEpisode("#20 Angkot", 4);

		setting.setCacheMode(Setting.CACHE_MODE_DONT_SAVE);
		setting.save(main);
		// The service restarts on the old port, so the address the app saved from its config still
		// points at it.
		service = AppStart.startService(main, service.getPort());
		row(viewerAdapter(), 6).findViewById(R.id.button_prev).performClick();
		awaitEpisode("#19 Warung Kopi", 3);
		// With CACHE_MODE_DONT_SAVE in force, #19's first page has no small-image local path.
		assertNull(KomikStorage.beginTransaction(main).findKomikById("19").getPages().get(0).getImageSmallLocal());
	}

	@Test
	public void notifiedKomikThatIsNotStoredIsFetchedWithGetKomik() {
		AppStart.launchHome();
		Bundle notified = new Bundle();
		// The keys "komik id", "volume" and "subtitle" are the bundle fields the viewer intent
		// carries, as in notifiedIntent.
		notified.putString("komik id", "5");
		notified.putString("volume", "5");
		notified.putString("subtitle", "Ulang Tahun");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_MAIN)
				.addCategory(MainActivity.CATEGORY_VIEWER).putExtra(MainActivity.EXTRA_NEW_KOMIK, notified);
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		awaitEpisode("#5 Ulang Tahun", 4);
		// Komik 5 is not in storage, so it is fetched by a get-komik request that sends its volume
		// as komik_vol[].
		assertEquals(List.of("5"), service.requests("get-komik").get(0).get("komik_vol[]"));
	}

	@Test
	public void failedPagesShowTheRetryRowWhoseButtonFetchesThemAgain() throws Exception {
		main = AppStart.launchHome();
		// Stopping the service before the click makes every page fetch fail.
		service.stop();
		AppStart.findShown(((ListView) main.findViewById(R.id.cataloge_listView)).getChildAt(0), CoverKomikView.class).get(0).performClick();
		ViewerAdapter adapter = awaitEpisode("#20 Angkot", 4);
		// With the pages failed, the row after the 4 pages, position 4, carries the refresh
		// button.
		View retry = row(adapter, 4).findViewById(R.id.refresh_button);
		assertNotNull(retry);

		service = AppStart.startService(main, service.getPort());
		retry.performClick();
		// After the retry all images arrive and row 4 no longer has a refresh button.
		AppStart.waitUntil(() -> adapter.isAllImagesDownloaded() && row(adapter, 4).findViewById(R.id.refresh_button) == null, 20000);
	}

	@Test
	public void aKomikTheServiceDoesNotHaveEndsInTheRetryRow() {
		AppStart.launchHome();
		// Collects uncaught exceptions from any thread while the activity runs, so a crash in the
		// background shows up as a failed assertion.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// ComicService's get-komik drops ids it cannot find, so komik 99 comes back as an
			// empty komik array.
			main = Robolectric.buildActivity(MainActivity.class, notifiedIntent("99", "99", "Hilang")).setup().get();
			AppStart.waitUntil(() -> !service.requests("get-komik").isEmpty(), 20000);
			AppStart.settle(1000);
		} finally {
			// Restores the previous handler even when the block throws, so later tests run with
			// it.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(List.of(), crashes);
		// With no pages, the retry row is the first row.
		assertNotNull(row(viewerAdapter(), 0).findViewById(R.id.refresh_button));
	}

	@Test
	public void reloadingTheEpisodeKeepsItsRelatedCoversAndRecycledPageViewsReportTheirImages() {
		main = AppStart.launchHome();
		AppStart.findShown(((ListView) main.findViewById(R.id.cataloge_listView)).getChildAt(0), CoverKomikView.class).get(0).performClick();
		ViewerAdapter adapter = awaitEpisode("#20 Angkot", 4);
		AppStart.waitUntil(() -> relatedCovers(adapter).getChildCount() == ComicService.RELATED_COUNT, 10000);

		((ViewerFragment) AppStart.shown(main)).refreshKomikClicked();
		// A reload keeps the related covers already shown instead of leaving the row empty.
		awaitEpisode("#20 Angkot", 4);
		assertEquals(ComicService.RELATED_COUNT, relatedCovers(adapter).getChildCount());

		// Reads the adapter's private pages array to clear page 1's callback, then gets row 1 by
		// reusing row 0's view; the adapter must set itself as that page's callback again.
		KomikPages second = ((KomikPages[]) ReflectionHelpers.getField(adapter, "pages"))[1];
		second.setImageLoaderCallback(null);
		ListView list = new ListView(main);
		adapter.getView(1, adapter.getView(0, null, list), list);
		assertSame(adapter, second.getImageLoaderCallback());
	}

	@Test
	public void aNotifiedViewerOutlivesARotation() {
		AppStart.launchHome();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, notifiedIntent("5", "5", "Ulang Tahun")).setup();
		main = controller.get();
		awaitEpisode("#5 Ulang Tahun", 4);
		// recreate destroys and rebuilds the activity as a rotation does, and the notified episode
		// must come back.
		main = controller.recreate().get();
		awaitEpisode("#5 Ulang Tahun", 4);
		controller.pause().stop().destroy();
	}

	@Test
	public void onceEveryKomikIsReadTheRelatedRequestSendsNoReadEpisodes() {
		main = AppStart.launchHome();
		KomikStorage storage = KomikStorage.beginTransaction(main);
		// Marks every stored komik as read and commits it, so the related request for 20 has no
		// read episodes left to send.
		for (Komik komik : storage.getKomiks()) {
			storage.setKomikAsRead(komik.getId());
		}
		storage.commit(main);
		RelatedEpisodesRequest request = new RelatedEpisodesRequest(main, "20");
		// onPrepareRequest fills the post data that getStringPostData returns.
		request.onPrepareRequest();
		for (String[] field : request.getStringPostData()) {
			assertFalse(field[0].equals("read_episodes[]"));
		}
	}

	/**
	 * Builds the same viewer intent as the notification test, for the given komik id, volume and
	 * subtitle.
	 */
	private Intent notifiedIntent(String id, String volume, String subtitle) {
		Bundle notified = new Bundle();
		notified.putString("komik id", id);
		notified.putString("volume", volume);
		notified.putString("subtitle", subtitle);
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_MAIN)
				.addCategory(MainActivity.CATEGORY_VIEWER).putExtra(MainActivity.EXTRA_NEW_KOMIK, notified);
	}

	/**
	 * The viewer list wraps its ViewerAdapter in a HeaderViewListAdapter, so the ViewerAdapter is
	 * taken from there.
	 */
	private ViewerAdapter viewerAdapter() {
		ListView list = (ListView) AppStart.shown(main).getView().findViewById(R.id.viewer_listView);
		return (ViewerAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Waits until the viewer shows the episode with the given header and all its pages. */
	private ViewerAdapter awaitEpisode(String header, int pages) {
		// All four conditions must hold within 20 s: the viewer is shown, the title equals header,
		// the row count is pages plus the 5 other rows, and every image is downloaded.
		AppStart.waitUntil(() -> AppStart.shown(main) instanceof ViewerFragment
				&& header.equals(((TextView) AppStart.shown(main).getView().findViewById(R.id.title_textView)).getText().toString())
				&& viewerAdapter().getCount() == pages + 5 && viewerAdapter().isAllImagesDownloaded(), 20000);
		return viewerAdapter();
	}

	private View row(ViewerAdapter adapter, int position) {
		// Builds a fresh row with no view to reuse, so it shows the adapter's current state.
		return adapter.getView(position, null, new ListView(main));
	}

	private ViewGroup relatedCovers(ViewerAdapter adapter) {
		// The related row sits second to last, just before the ad row.
		return (ViewGroup) row(adapter, adapter.getCount() - 2).findViewById(R.id.komik_manager_linearLayout);
	}
}
