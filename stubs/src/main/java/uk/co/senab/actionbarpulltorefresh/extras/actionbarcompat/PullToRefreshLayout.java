// Replacement for the pull-to-refresh UI library (uk.co.senab.actionbarpulltorefresh), which no
// registry here serves: a layout around a list. When the list is at its top and is dragged down
// past a threshold, it shows a refreshing bar at its top and calls the listener once;
// setRefreshing and setRefreshComplete show and hide the bar.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
	/**
	 * A fixed 80 dp here; the library measures the pull as a share of the pulled view's height.
	 */
	private static final int PULL_THRESHOLD_DP = 80;

	private final ProgressBar refreshingBar;
	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshingBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		refreshingBar.setIndeterminate(true);
		refreshingBar.setVisibility(View.GONE);
		addView(refreshingBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		refreshingBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		refreshingBar.bringToFront();
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return onPull(event);
	}

	/** Also takes the pull when no child took the touch. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		onPull(event);
		return true;
	}

	private boolean onPull(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = isContentAtTop() ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				float threshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
				if (downY >= 0 && !refreshing && event.getY() - downY > threshold) {
					downY = -1;
					setRefreshing(true);
					if (listener != null) {
						listener.onRefreshStarted(this);
					}
					return true;
				}
				break;
			default:
				downY = -1;
		}
		return false;
	}

	private boolean isContentAtTop() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != refreshingBar && child.canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}
}
