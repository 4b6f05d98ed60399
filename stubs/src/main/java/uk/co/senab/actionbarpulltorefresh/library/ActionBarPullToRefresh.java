// Replacement for the pull-to-refresh UI library (uk.co.senab.actionbarpulltorefresh), which no
// registry here serves: ties a listener to a PullToRefreshLayout, the calls the screens make.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {
	private OnRefreshListener listener;

	/**
	 * Ignores the activity; the library shows its header there.
	 */
	public static ActionBarPullToRefresh from(Activity activity) {
		return new ActionBarPullToRefresh();
	}

	/** Every child of the layout starts a pull; the only pulling mode this replacement has. */
	public ActionBarPullToRefresh allChildrenArePullable() {
		return this;
	}

	public ActionBarPullToRefresh listener(OnRefreshListener listener) {
		this.listener = listener;
		return this;
	}

	public void setup(PullToRefreshLayout layout) {
		layout.setOnRefreshListener(listener);
	}
}
