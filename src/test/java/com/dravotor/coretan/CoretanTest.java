/*
 * Runs the coretan list inside MainActivity against a fresh ComicService per test and checks both
 * the service's recorded requests and CoretanStorage. The main flow opens the list from the menu,
 * loads a starter page of 10, scrolls to the end to add 5 older entries, pulls to refresh with
 * top_id, and shares one entry. Other tests cover these cases: a pull after a failed start with
 * nothing stored, reopening after a rotation, a reply that arrives after the activity is
 * destroyed, and an image fetched with only a context. awaitCoretans is the synchronisation point
 * for all of them.
 */
package com.dravotor.coretan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;
import com.dravotor.AppStart;
import com.dravotor.MainActivity;
import com.dravotor.data.BDBImage;
import com.dravotor.share.ShareFragment;
import com.dravotor.storage.CoretanStorage;
import com.dravotor.view.CoretanImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import comicservice.ComicService;
import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

@RunWith(RobolectricTestRunner.class)
public class CoretanTest {
	private ComicService service;
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		service = AppStart.startService(RuntimeEnvironment.getApplication());
		main = AppStart.launchHome();
	}

	@After
	public void stopService() {
		service.stop();
	}

	@Test
	public void coretanListShowsStarterPageImagesOlderAndNewerEntriesAndSharesOne() {
		shadowOf(main).clickMenuItem(R.id.menu_coretan);
		// The starter page is 1 request and 10 stored entries, and its request carries neither
		// top_id nor bottom_id.
		PullToRefreshLayout ptr = awaitCoretans(1, 10);
		Map<String, List<String>> starter = service.requests("coretan").get(0);
		assertNull(ComicService.first(starter, "top_id"));
		assertNull(ComicService.first(starter, "bottom_id"));
		// Waits until at least one shown CoretanImageView holds a BitmapDrawable, meaning an image
		// was fetched and decoded.
		AppStart.waitUntil(() -> AppStart.findShown(list(), CoretanImageView.class).stream()
				.anyMatch(image -> image.getDrawable() instanceof BitmapDrawable), 20000);

		// Selecting the last row asks for older entries; that request must carry bottom_id 6, and
		// the store grows from 10 to 15.
		list().setSelection(list().getAdapter().getCount() - 1);
		awaitCoretans(2, 15);
		assertEquals("6", ComicService.first(service.requests("coretan").get(1), "bottom_id"));

		list().setSelection(0);
		AppStart.settle(100);
		// The wait counts from the requests made before the pull, so earlier requests cannot
		// satisfy it; the refresh sends top_id 15 and the store stays at 15.
		int before = service.requests("coretan").size();
		AppStart.pull(ptr);
		awaitCoretans(before + 1, 15);
		assertEquals("15", ComicService.first(service.requests("coretan").get(before), "top_id"));

		// The first shown ImageButton in the list opens ShareFragment, whose header is the coretan
		// share title.
		AppStart.findShown(list(), android.widget.ImageButton.class).get(0).performClick();
		AppStart.settle(100);
		ShareFragment share = (ShareFragment) AppStart.shown(main);
		assertEquals(main.getString(R.string.share_coretan_title),
				((TextView) share.getView().findViewById(R.id.title_textView)).getText().toString());
	}

	@Test
	public void pullWithNothingStoredFetchesTheStarterPage() throws Exception {
		// With the service stopped, the first load ends in the global error toast and nothing is
		// stored, so getCoretans is null rather than empty.
		service.stop();
		shadowOf(main).clickMenuItem(R.id.menu_coretan);
		AppStart.waitUntil(() -> main.getString(R.string.wording_global_error).equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertNull(CoretanStorage.beginTransaction(main).getCoretans());

		// Restarts on the same port so the app's requests reach the new service; the pull must
		// then fetch the starter page of 10.
		service = AppStart.startService(main, service.getPort());
		AppStart.pull(ptr());
		awaitCoretans(1, 10);
	}

	@Test
	public void afterARotationTheListShowsTheStoredEntriesAndPullsAgain() {
		shadowOf(main).clickMenuItem(R.id.menu_coretan);
		awaitCoretans(1, 10);
		// A second MainActivity is opened while the first stays alive; its list makes the second
		// request, and the store stays at 10.
		ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(rotated.get()).clickMenuItem(R.id.menu_coretan);
		main = rotated.get();
		awaitCoretans(2, 10);

		// recreate rebuilds the activity as a rotation would; the list must come back with the 10
		// stored entries plus the ad row, and a later pull must still reach the service.
		main = rotated.recreate().get();
		AppStart.waitUntil(() -> AppStart.shown(main) instanceof CoretanFragment && AppStart.shown(main).getView() != null
				&& !ptr().isRefreshing(), 20000);
		assertEquals(10 + 1, list().getAdapter().getCount());
		int before = service.requests("coretan").size();
		AppStart.pull(ptr());
		awaitCoretans(before + 1, 10);
	}

	@Test
	public void aReplyAfterLeavingTheListIsDropped() {
		ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
		main = closed.get();
		shadowOf(main).clickMenuItem(R.id.menu_coretan);
		awaitCoretans(1, 10);
		((CoretanFragment) AppStart.shown(main)).onFetchMoreCoretan("6");
		closed.pause().stop().destroy();
		AppStart.waitUntil(() -> service.requests("coretan").size() == 2, 10000);
		// Waits for the request to reach the service, then gives the reply 1000 ms to be handled
		// before counting.
		AppStart.settle(1000);
		assertEquals(10, CoretanStorage.beginTransaction(RuntimeEnvironment.getApplication()).getCoretans().size());
	}

	@Test
	public void anImageFetchedWithoutAnActivityOrCallbackIsKept() throws Exception {
		// fetchImage gets only the application context, with no activity and no callback, and the
		// decoded original must still be kept on the image.
		BDBImage image = new BDBImage(new JSONObject().put("original", service.getBaseUrl() + "img/coretan/1/x/original.png"));
		image.fetchImage(RuntimeEnvironment.getApplication());
		AppStart.waitUntil(() -> !image.isLoadingImage(), 10000);
		assertNotNull(image.getOriginalImage());
	}

	/**
	 * Looked up on each call because main is replaced after recreation.
	 */
	private ListView list() {
		return (ListView) main.findViewById(R.id.coretan_listView);
	}

	/** The coretan list's own layout: the home list's view stays in the container while its exit animation waits for a frame. */
	private PullToRefreshLayout ptr() {
		return (PullToRefreshLayout) AppStart.shown(main).getView().findViewById(R.id.ptr_layout);
	}

	/** Waits until the coretan list has made the given requests, stored the entries and ended its refreshing bar. */
	private PullToRefreshLayout awaitCoretans(int requests, int stored) {
		// requests is a minimum but stored is an exact size, so a wait for 10 fails once more
		// entries are stored; && short-circuits, so ptr() is reached only after a CoretanFragment
		// is shown.
		AppStart.waitUntil(() -> AppStart.shown(main) instanceof CoretanFragment && service.requests("coretan").size() >= requests
				&& !ptr().isRefreshing() && CoretanStorage.beginTransaction(main).getCoretans() != null
				&& CoretanStorage.beginTransaction(main).getCoretans().size() == stored, 20000);
		return ptr();
	}
}
