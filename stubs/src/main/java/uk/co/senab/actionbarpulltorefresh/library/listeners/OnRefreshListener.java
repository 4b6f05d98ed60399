// Replacement for the pull-to-refresh UI library (uk.co.senab.actionbarpulltorefresh), which no
// registry here serves: told when the user has pulled a PullToRefreshLayout down far enough.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	void onRefreshStarted(View view);
}
