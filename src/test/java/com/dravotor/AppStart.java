package com.dravotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.SplashScreenActivity;
import com.aldadex.app.dravotor.v3.common.APIConfigModel;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.dravotor.storage.KomikStorage;
import com.dravotor.view.CoverKomikView;

import comicservice.ComicService;
import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

/**
 * Starts the app as the launcher does, against the comic service stand-in: the tests' and the
 * start runner's shared way in.
 */
public class AppStart {

	/** Starts the comic service stand-in and saves its address as the app's own server setting. */
	public static ComicService startService(Context context) throws Exception {
		return startService(context, 0);
	}

	/** The same on the given port, as a service that comes back at its old address. */
	public static ComicService startService(Context context, int port) throws Exception {
		ComicService service = new ComicService(port).start();
		APIConfigModel.Config config = new APIConfigModel.Config();
		// Saving the service's address as the "basic url" setting points the app's requests at it.
		config.setJSON(new JSONObject().put("basic url", service.getApiUrl()));
		config.save(context);
		return service;
	}

	/** Launches SplashScreenActivity from the launcher and follows it to the activity it starts. */
	public static <T extends Activity> T launch(Class<T> next) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
		// The splash may start the next activity later, so the looper runs until it has.
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000);
		return follow(splash, next);
	}

	/** Builds and shows the activity that the given one started last. */
	public static <T extends Activity> T follow(Activity from, Class<T> next) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails with the actual intent when the splash started some other activity.
		if (!intent.getComponent().getClassName().equals(next.getName())) {
			throw new AssertionError("started " + intent + ", not " + next.getName());
		}
		return Robolectric.buildActivity(next, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, while the app's threads and requests work. */
	public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// Advances the main looper 20 ms per round so posted work and callbacks run while
			// waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked after the condition, so a condition met in the last round still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// A real sleep lets background threads progress between looper rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the looper and the app's threads run for a while. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition fails until the time is up. The extra 5000 ms keeps waitUntil from timing
		// out first.
		waitUntil(() -> System.currentTimeMillis() > end, millis + 5000);
	}

	/** Starts the app and waits until the home list holds the newest page and shows its covers. */
	public static MainActivity launchHome() {
		MainActivity main = launch(MainActivity.class);
		View ptr = main.findViewById(R.id.ptr_layout);
		// First waits for stored komiks and for the refresh to end, then for every shown cover to
		// hold its komik and thumbnail.
		waitUntil(() -> KomikStorage.beginTransaction(main).getKomiks() != null
				&& !((PullToRefreshLayout) ptr).isRefreshing(), 20000);
		waitUntil(() -> findShown(main.findViewById(R.id.cataloge_listView), CoverKomikView.class).stream()
				.allMatch(cover -> cover.getKomik() != null && cover.getKomik().getThumbnail() != null), 20000);
		return main;
	}

	/** The fragment MainActivity shows now. */
	public static Fragment shown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Drags the given view down from its top, as a finger pulling a list to refresh it. */
	public static void pull(View view) {
		long time = SystemClock.uptimeMillis();
		// Down at y 10, a move to y 600 after 100 ms, and up after 200 ms: a 590-pixel pull.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 10, 600, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/** Every shown view below root of the given type. */
	public static <V extends View> List<V> findShown(View root, Class<V> type) {
		List<V> found = new ArrayList<V>();
		// A view that is not visible hides its whole subtree, so none of its children are
		// returned.
		if (root.getVisibility() != View.VISIBLE) {
			return found;
		}
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(findShown(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
