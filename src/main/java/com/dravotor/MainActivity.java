/*
 * Hosts one fragment container, which starts with the home list and stacks viewer or coretan
 * fragments over it. Requests come from notification intents, the options menu and back presses. A
 * fresh start passes its intent through onCreate, and a running activity gets new intents through
 * onNewIntent; both end in onHandleIntent. Each shown fragment replaces the container and goes on
 * the back stack, so back returns to the previous screen unless the viewer takes the press first.
 * Fragments also call the activity to show or hide the pull-to-refresh indicator.
 */
package com.dravotor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.aldadex.app.dravotor.R;
import com.dravotor.coretan.CoretanFragment;
import com.dravotor.data.Komik;
import com.dravotor.helper.WhatsNewHelper;
import com.dravotor.home.HomeFragment;
import com.dravotor.setting.SettingActivity;
import com.dravotor.viewer.ViewerFragment;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

public class MainActivity extends FragmentActivity {
	
	public static final String CATEGORY_VIEWER = "dravotor.intent.category.VIEWER";
	public static final String CATEGORY_CORETAN = "dravotor.intent.category.CORETAN";
	public static final String EXTRA_NEW_KOMIK = "dravotor.intent.extra.NEW_KOMIK";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Only on a fresh start: after recreation the fragment manager restores the fragments
		// itself, and handling the same intent again would stack a second viewer.
		if (savedInstanceState == null) {
			FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
			fTransaction.add(R.id.fragment_container, HomeFragment.newInstance(true), "HOME_FRAGMENT");
			fTransaction.commit();
			onHandleIntent(getIntent());
		}
		
		WhatsNewHelper whatsNewHelper = WhatsNewHelper.newInstance(this);
		whatsNewHelper.onWhatsNew();
		whatsNewHelper.setWhatsNewShown();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onHandleIntent(intent);
	}
	
	/**
	 * Opens what a notification points at above the home list: the viewer on the new komik, or the
	 * coretan list.
	 */
	protected void onHandleIntent(Intent intent) {
		// The sender's bundle keys contain spaces. A full komik JSON under "komik" is used first;
		// otherwise the viewer gets the separate id, volume, subtitle and share url strings.
		if (intent.hasCategory(CATEGORY_VIEWER) && intent.getBundleExtra(EXTRA_NEW_KOMIK) != null) {
			Bundle data = intent.getBundleExtra(EXTRA_NEW_KOMIK);
			if (data.getString("komik") != null) {
				Komik komik = new Komik();
				try {
					komik.parse(new JSONObject(data.getString("komik")));
				} catch (JSONException e) {
					// A komik JSON that does not parse drops the intent silently and leaves the
					// current fragment in place.
					return;
				}
				showFragment(ViewerFragment.newInstance(komik, true));
			} else {
				showFragment(ViewerFragment.newInstance(data.getString("komik id"), data.getString("volume"),
						data.getString("subtitle"), data.getString("share url"), true));
			}
		} else if (intent.hasCategory(CATEGORY_CORETAN)) {
			showFragment(CoretanFragment.newInstance());
		}
	}
	
	private void showFragment(Fragment fragment) {
		FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
		fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Replace rather than add, and the back-stack entry lets back pop to the fragment
		// underneath.
		fTransaction.replace(R.id.fragment_container, fragment, null);
		fTransaction.addToBackStack(null);
		fTransaction.commit();
	}
	
	public void showLoading(PullToRefreshLayout pullToRefreshLayout) {
		pullToRefreshLayout.setRefreshing(true);
	}
	
	public void hideLoading(PullToRefreshLayout pullToRefreshLayout) {
		pullToRefreshLayout.setRefreshComplete();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_coretan) {
			showFragment(CoretanFragment.newInstance());
			return true;
		} else if (item.getItemId() == R.id.menu_setting) {
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The viewer gets first say on back; only when it returns false does the default handling
		// pop the back stack or finish.
		if (fragment instanceof ViewerFragment && ((ViewerFragment) fragment).onViewerFragmentBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
