/*
 * Checks how DAdsView and DAdsEngine report ad failures under Robolectric, where no ad network
 * answers. loadAndFail drives a view through loadAd and collects what its listener is told. config
 * builds one banner config with two items whose priorities the tests swap. The tests show that
 * items are tried in ascending priority and only the last failure is reported. They also show that
 * the engine's network error comes through when no config is cached, and that a failure callback
 * may start another download.
 */
package com.aldadex.adsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dravotor.AppStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DAdsViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Loads the slot's ad and returns what its listener was told of the failure. */
	private Exception loadAndFail(DAdsView view) {
		// A thread-safe list, because the listener may be called on another thread than the one
		// polling it.
		List<Exception> failures = new CopyOnWriteArrayList<Exception>();
		view.setDAdsListener(new DAdsView.DAdsListener() {
			@Override
			public void onDAdsClicked(DAdsView v, DAds ads) {
			}

			@Override
			public void onDAdsFailed(DAdsView v, DAds ads, Exception ex) {
				failures.add(ex);
			}

			@Override
			public void onDAdsLoaded(DAdsView v, DAds ads) {
			}
		});
		view.loadAd("bdb-home-banner");
		AppStart.waitUntil(() -> !failures.isEmpty(), 20000);
		// Exactly one failure is expected, so reporting each item's failure separately would fail
		// here.
		assertEquals(1, failures.size());
		return failures.get(0);
	}

	private DAds config(int admobPriority, int audienceNetworkPriority) throws Exception {
		DAds ads = new DAds();
		ads.parse(new JSONObject("{\"adsId\":\"1\",\"adsType\":\"bdb-home-banner\",\"adsItem\":["
				+ "{\"adsItemId\":\"a\",\"adsItemType\":\"admob\",\"adsItemPlacementId\":\"p1\",\"priority\":" + admobPriority + "},"
				+ "{\"adsItemId\":\"b\",\"adsItemType\":\"audience-network\",\"adsItemPlacementId\":\"p2\",\"priority\":" + audienceNetworkPriority + "}]}"));
		return ads;
	}

	@Test
	public void cachedConfigTriesItsItemsInPriorityOrderAndReportsTheLastFailure() throws Exception {
		DAdsEngine.getInstance().save(context, List.of(config(1, 2)));
		// Admob has priority 1 and audience network 2, so admob is tried first and audience
		// network last, and the last one's message is reported.
		assertEquals("audience network exception - return no ads", loadAndFail(new DAdsView(context)).getMessage());

		DAdsEngine.getInstance().save(context, List.of(config(2, 1)));
		DAdsView view = new DAdsView(context);
		assertEquals("admob exception - return no ads", loadAndFail(view).getMessage());
		// No ad view is left attached after every item has failed.
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void withNoConfigAndNoServiceTheEnginesFailureIsReported() throws Exception {
		// A fresh app has no cached config, so the view must download it; with no reachable host
		// the engine's UnknownHostException is passed through as is.
		assertNull(DAdsEngine.getInstance().load(context));
		assertEquals(java.net.UnknownHostException.class, loadAndFail(new DAdsView(context)).getClass());
	}

	@Test
	public void aListenerThatLoadsAgainFromItsCallbackIsToldOfTheNextDownload() {
		List<Exception> failures = new CopyOnWriteArrayList<Exception>();
		DAdsEngine.LoadAdsListener again = new DAdsEngine.LoadAdsListener() {
			@Override
			public void onAdsLoaded(List<DAds> ads) {
			}

			@Override
			public void onLoadAdsFailed(Exception ex) {
				failures.add(ex);
			}
		};
		DAdsEngine.getInstance().loadAds(context, new DAdsEngine.LoadAdsListener() {
			@Override
			public void onAdsLoaded(List<DAds> ads) {
			}

			@Override
			public void onLoadAdsFailed(Exception ex) {
				failures.add(ex);
				DAdsEngine.getInstance().loadAds(context, again);
			}
		});
		// Both the outer failure and the one from the load started inside its callback must
		// arrive; only one would time the wait out.
		AppStart.waitUntil(() -> failures.size() == 2, 20000);
	}
}
