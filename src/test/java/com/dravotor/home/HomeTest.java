/*
 * Runs the home catalogue list against ComicService and checks both the service's recorded
 * requests and KomikStorage. @Before waits for the first get-katalog request to finish, so each
 * test starts with the newest page loaded. The tests cover request parameters, pull-to-refresh
 * with top_id, paging to the end with bottom_id, the toast after a failed refresh, rejection of an
 * answer whose status is not 1, and an answer that arrives after the screen is destroyed.
 */
package com.dravotor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;
import com.dravotor.AppStart;
import com.dravotor.MainActivity;
import com.dravotor.storage.KomikStorage;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import comicservice.ComicService;
import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private ComicService service;
	private MainActivity activity;
	private ListView list;
	private PullToRefreshLayout ptr;

	@Before
	public void startApp() throws Exception {
		service = AppStart.startService(RuntimeEnvironment.getApplication());
		activity = AppStart.launch(MainActivity.class);
		list = (ListView) activity.findViewById(R.id.cataloge_listView);
		ptr = (PullToRefreshLayout) activity.findViewById(R.id.ptr_layout);
		// Exactly one request with the refresh bar down marks the end of the first load.
		AppStart.waitUntil(() -> service.requests("get-katalog").size() == 1 && !ptr.isRefreshing(), 20000);
	}

	@After
	public void stopService() {
		service.stop();
	}

	@Test
	public void homeShowsNewestPageThenRefreshesAndPagesToTheEnd() throws Exception {
		// The first load sends no top_id.
		assertNull(ComicService.first(service.requests("get-katalog").get(0), "top_id"));
		// every request names this install and carries the public password's md5
		for (Map<String, List<String>> request : service.requests) {
			assertEquals("7571f366e93c54f72a8c0821e6b547b6", ComicService.first(request, "password"));
			assertEquals(ComicService.first(service.requests("get-katalog").get(0), "hardware_id"), ComicService.first(request, "hardware_id"));
		}
		assertEquals(36, ComicService.first(service.requests("get-katalog").get(0), "hardware_id").length());
		// The newest comic, id 20, comes first in storage, and its title is read from the first
		// list row.
		assertEquals("20", KomikStorage.beginTransaction(activity).getKomiks().get(0).getId());
		assertEquals("Angkot", firstTitle());
		assertFalse(((HomeAdapter) list.getAdapter()).isLoading());

		// Publishes a comic on the service side so the pull, which sends top_id 20, has something
		// newer to fetch.
		service.publishKomik("Baru", 2);
		AppStart.pull(ptr);
		AppStart.waitUntil(() -> service.requests("get-katalog").size() == 2 && !ptr.isRefreshing(), 20000);
		assertEquals("20", ComicService.first(service.requests("get-katalog").get(1), "top_id"));
		assertEquals("Baru", firstTitle());

		HomeAdapter adapter = (HomeAdapter) list.getAdapter();
		// Each pass scrolls to the top and then to the last row so the end is reached again and
		// another page is asked for; the loop stops at 5 requests, with the 3rd to 5th being the
		// paging ones.
		while (service.requests("get-katalog").size() < 5) {
			int requests = service.requests("get-katalog").size();
			list.setSelection(0);
			AppStart.settle(100);
			list.setSelection(adapter.getCount() - 1);
			AppStart.waitUntil(() -> service.requests("get-katalog").size() > requests && !adapter.isLoading(), 20000);
		}
		List<String> bottomIds = new ArrayList<String>();
		for (Map<String, List<String>> request : service.requests("get-katalog").subList(2, 5)) {
			bottomIds.add(ComicService.first(request, "bottom_id"));
		}
		// The three paging requests must send bottom_id 12, then 3, then 1.
		assertEquals(List.of("12", "3", "1"), bottomIds);
		assertEquals(21, KomikStorage.beginTransaction(activity).getKomiks().size());
		assertFalse(adapter.isLoading());
		// The adapter shows 8 rows while storage holds 21 comics, so rows do not map one to one
		// onto stored comics.
		assertEquals(7 + 1, adapter.getCount());
	}

	@Test
	public void failedRefreshShowsTheGlobalError() {
		// With the service stopped the pull fails, and the error toast is checked once the refresh
		// bar drops.
		service.stop();
		AppStart.pull(ptr);
		AppStart.waitUntil(() -> !ptr.isRefreshing(), 20000);
		assertEquals(activity.getString(R.string.wording_global_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void answerWithStatusOtherThanOneStoresNothing() throws Exception {
		HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("HOME_FRAGMENT");
		// An answer with status 0 that still carries a comic: onParseJSONResult returns null and
		// comic 99 is not stored.
		JSONObject answer = new JSONObject("{\"status\":0,\"data\":{\"komik\":[{\"id\":\"99\"}]}}");
		assertNull(home.onParseJSONResult(answer));
		assertNull(KomikStorage.beginTransaction(activity).findKomikById("99"));
	}

	@Test
	public void anUpdateAnsweredAfterTheScreenClosesIsDropped() {
		// A second activity makes the second get-katalog request; then onGetUpdateKomik is called
		// and the activity destroyed, and the test passes if the 1500 ms settle raises nothing.
		ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
		AppStart.waitUntil(() -> service.requests("get-katalog").size() == 2
				&& !((PullToRefreshLayout) closed.get().findViewById(R.id.ptr_layout)).isRefreshing(), 20000);
		((HomeFragment) closed.get().getSupportFragmentManager().findFragmentByTag("HOME_FRAGMENT")).onGetUpdateKomik();
		closed.pause().stop().destroy();
		AppStart.settle(1500);
	}

	private String firstTitle() {
		// Inflates row 0 with no convertView to read the title that the adapter shows first.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title_textView)).getText().toString();
	}
}
