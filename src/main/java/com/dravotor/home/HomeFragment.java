/*
 * Shows the comic catalogue as a list with pull-to-refresh, loading, paging and opening comics. On
 * creation a background thread migrates old data, reloads the adapter from the database, and can
 * start a sync. onGetUpdateKomik fetches newer comics and inserts them at the top.
 * onFetchMoreKomik fetches older ones when the list is scrolled to the bottom. Both pass the JSON
 * reply through onParseJSONResult, which also saves each comic to KomikStorage. The two request
 * tasks and the flags isLoading, isLoadingMore and noMoreKomik are shared between the lifecycle
 * methods, the scroll listener and the network callbacks.
 */
package com.dravotor.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dravotor.MainActivity;
import com.dravotor.data.Komik;
import com.dravotor.dev.BDBLog;
import com.dravotor.helper.APIHelper;
import com.dravotor.helper.CommonHelper;
import com.dravotor.helper.DatabaseHelper;
import com.dravotor.helper.MigrationHelper;
import com.dravotor.model.GetKatalogRequest;
import com.dravotor.setting.Setting;
import com.dravotor.storage.KomikStorage;
import com.dravotor.viewer.ViewerFragment;
import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.util.DravoTorUtil;
import com.aldadex.app.dravotor.v3.common.APIConfigModel;
import com.aldadex.app.dravotor.v3.common.BDBModelResponse;
import com.aldadex.app.dravotor.v3.common.KomikModel;
import com.aldadex.app.dravotor.v3.common.UpdateModel;
import com.aldadex.http.DHTTPConnection;
import com.aldadex.http.DHTTPConnectionCallback;
import com.aldadex.http.DHTTPRequest;

import dhttp.DHttpRequest;

import dmodel.DModelDelegate;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as its own adapter selection listener, list scroll listener and pull-to-refresh listener,
 * so all three kinds of user input come back to methods of this class.
 */
public class HomeFragment extends Fragment implements HomeAdapter.OnKomikSelectedListener,AbsListView.OnScrollListener,OnRefreshListener{
	
	/**
	 * Broadcasting this action runs the receiver registered in onCreate, which starts
	 * onGetUpdateKomik.
	 */
	public static final String ACTION_TRIGGER_NEED_RESYNC = "dravotor.intent.action.TRIGGER_NEED_RESYNC";
	
	 
	/**
	 * forceToSync is stored under "sync". It is read only after the migration thread has reloaded
	 * the adapter, and when true it starts onGetUpdateKomik.
	 */
	public static final HomeFragment newInstance(boolean forceToSync)
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("sync", forceToSync);
		
		HomeFragment frag = new HomeFragment();
		frag.setArguments(bundle);
		
		return frag;
	}
	
	private ListView listView;
	private BroadcastReceiver needResyncReceiver;
	private HomeAdapter homeAdapter;
	private View errorView;
	private PullToRefreshLayout pullToRefreshLayout;
	/**
	 * Kept so that a new request of the same kind cancels the previous one and onDestroy can
	 * cancel both. The callbacks set them back to null when a request finishes.
	 */
	private AsyncTask<?, ?, ?> updateKatalogTask,fetchKatalogTask;
	
	/**
	 * Edge flag, so that reaching the bottom starts at most one page request until the list moves
	 * away from the bottom again.
	 */
	private boolean scrollingReachEnd = false;
	/**
	 * True while a top update is expected. It is saved in the instance state so that a recreated
	 * view shows the loading row and indicator again.
	 */
	private boolean isLoading = false;
	/**
	 * Blocks onScroll from starting a second page request while one is still running.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Set only when a page comes back empty or cannot be parsed. Nothing in this class clears it,
	 * so paging stops for the rest of the fragment's life.
	 */
	private boolean noMoreKomik = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A fresh fragment starts in the loading state, so onViewCreated shows the loading
		// visuals. A restored one takes the saved flag.
		if(savedInstanceState!=null)
			isLoading = savedInstanceState.getBoolean("is loading");
		else
			isLoading = true;
		
		needResyncReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				onGetUpdateKomik();
			}
		};
		// Registered on the activity here and unregistered in onDestroy, so the receiver lives
		// from onCreate to onDestroy.
		getActivity().registerReceiver(needResyncReceiver, new IntentFilter(ACTION_TRIGGER_NEED_RESYNC));
		
		homeAdapter = new HomeAdapter(getActivity());
		homeAdapter.setOnKomikSelectedListener(this);
		
		//migrate old data, then load the adapter from the database
		new Thread() {
			
			// Order matters here: images are migrated first, then core data (once), and the
			// adapter reads the database only after both steps. notifyDataSetChanged and the
			// optional sync are posted to the UI thread because they touch views.
			public void run() {
				
				final long migrateTime = System.currentTimeMillis();
				BDBLog.d("migration procedure!");
				
				MigrationHelper migrationHelper = MigrationHelper.newInstance(getActivity());
				migrationHelper.migrateOldImages();
				migrationHelper.setMigrationSuccess();
				
				CommonHelper.gaHitTiming(getActivity(), "data migration", System.currentTimeMillis()-migrateTime, "data migration", "data migration");
				
				//migrate core data only once
				if(!APIHelper.isDoneMigrateCoreData(getActivity()))
				{
					DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
					if(dbHelper.open())
						dbHelper.migrateToCoreData();
					
					// The done flag is set whether or not the database opened. This means
					// core-data migration is attempted only on the first run.
					APIHelper.setDoneMigrateCoreData(getActivity());
				}
				
				homeAdapter.reloadFromDatabase();
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// The sync starts after the database contents are in the adapter, so newer
						// comics are inserted above the stored ones.
						if(getArguments().getBoolean("sync"))
						onGetUpdateKomik();
						
						homeAdapter.notifyDataSetChanged();
					}
				});
			};
		}.start();
		
		
		//if not restoring from last state. 
		//this is first time
		if(savedInstanceState==null)
			onFetchAPIConfig();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated without a parent. The fragment manager attaches the returned view.
		View rootView = inflater.inflate(R.layout.fragment_home, null);
		listView = (ListView) rootView.findViewById(R.id.cataloge_listView);
		listView.setOnScrollListener(this);
		pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		
		//error view
		errorView = rootView.findViewById(R.id.error_view);
		Button btnError = (Button) errorView.findViewById(R.id.refresh_button);
		btnError.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Hides the error view before retrying, so the update's loading indicator is
				// visible instead.
				errorView.setVisibility(View.GONE);
				
				onGetUpdateKomik();
			}
		});
		
		return rootView;
	}

	
	@Override
	public void onDestroy() {
		
		// A missing setting is replaced by defaults and saved, so the cache-mode check below
		// always has a value.
		Setting setting = Setting.load(getActivity());
		
		if(setting==null)
		{
			setting = new Setting();
			setting.save(getActivity());
		}
		
		// In destroy-on-close mode the file cache is cleared and the static flag is raised, so the
		// next block also clears KomikModel.
		if(setting.getCacheMode()==Setting.CACHE_MODE_DESTROY_ON_CLOSE)
		{
			DravoTorUtil.clearCache(getActivity());
			KomikModel.FLAG_CLEAR_KOMIK_ON_CLOSE = true;
		}
		
		// The flag is reset after clearing, so the next destroy does not clear again unless it is
		// raised once more.
		if(KomikModel.FLAG_CLEAR_KOMIK_ON_CLOSE)
		{
			KomikModel.clear(getActivity());
			KomikModel.FLAG_CLEAR_KOMIK_ON_CLOSE = false;
		}
		
		super.onDestroy();
		
		// A request still running would answer a fragment without an activity.
		if(updateKatalogTask!=null)
			updateKatalogTask.cancel(true);
		if(fetchKatalogTask!=null)
			fetchKatalogTask.cancel(true);
		
		// Pairs with the registration in onCreate.
		getActivity().unregisterReceiver(needResyncReceiver);
	}

	@Override
	public void onRefreshStarted(View view) {
		
		CommonHelper.gaHitEvent(getActivity(), "user experience", "pull to refresh", "home fragment");
		
		onGetUpdateKomik();
	}

	@Override
	public void onResume() {
		
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("is loading", isLoading);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Bottom detection. For example, with 20 items, the first visible at 15 and 5 visible,
		// 15+5>=20 matches. The totalItemCount>0 check stops an empty list (0+0>=0) from counting
		// as the bottom.
		if(totalItemCount>0 && firstVisibleItem+visibleItemCount>=totalItemCount)
		{
			//just reach bottom
			if(scrollingReachEnd==false)
			{
				// scrollingReachEnd is set even when the fetch is skipped. A skipped or failed
				// page is retried only after the user scrolls away and back.
				if(!isLoadingMore&&!noMoreKomik)
					onFetchMoreKomik();
				
				scrollingReachEnd = true;
				CommonHelper.gaHitEvent(getActivity(), "user experience", "scolling to end", "home fragment");
			}
		}else{
			//not at the bottom anymore
			scrollingReachEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view,
			int scrollState) {
		
	}

	@Override
	public void onStart() {
		super.onStart();
		
		CommonHelper.gaHitScreen(getActivity(), "HomeFrag");
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//ptr, pull to refresh additional setup
		ActionBarPullToRefresh.from(getActivity())
		    .allChildrenArePullable()
		    .listener(this)
		    .setup(pullToRefreshLayout);
		
		// Restores the loading row and indicator when an update was in progress. The indicator is
		// shown only when hosted by MainActivity.
		if(isLoading)
		{
			homeAdapter.setLoading(true);
			if(getActivity()!=null && getActivity() instanceof MainActivity && pullToRefreshLayout!=null)
			((MainActivity)getActivity()).showLoading(pullToRefreshLayout);
		}
		
		listView.setAdapter(homeAdapter);
	}
	
	/**
	 * All three delegate callbacks are empty, so any effect of fetching the config comes from
	 * APIConfigModel.retrieve itself.
	 */
	protected void onFetchAPIConfig()
	{
		if(getActivity()!=null)
		{
			APIConfigModel apiConfigModel = new APIConfigModel(getActivity());
			apiConfigModel.retrieve(0, new DModelDelegate<DHttpRequest, BDBModelResponse<APIConfigModel.Config>, String>()
								{
									
									@Override
									public void success(BDBModelResponse<APIConfigModel.Config> success) {
										
									}
									
									@Override
									public void starting(DHttpRequest request) {
										
									}
									
									@Override
									public void failed(String failed) {
										
									}
									
								});
		}
	}
	
	/**
	 * Loads the page below the last comic in the adapter. Any earlier page task is cancelled
	 * first, so only one callback updates the list.
	 */
	protected void onFetchMoreKomik()
	{
		if(fetchKatalogTask!=null)
		{
			fetchKatalogTask.cancel(true);
			fetchKatalogTask = null;
		}
		
		isLoadingMore = true;
		homeAdapter.setLoading(true);
		homeAdapter.notifyDataSetChanged();
		
		// The adapter's bottom komik id is passed as the paging position.
		GetKatalogRequest req = new GetKatalogRequest(getActivity(), null, homeAdapter.getBottomKomikId());
		
		fetchKatalogTask = DHTTPConnection.connectAsync(req, new DHTTPConnectionCallback() {
			
			@Override
			public void httpConnectionSuccess(DHTTPRequest req, byte[] res) {
				
				fetchKatalogTask = null;
				isLoadingMore = false;
				
				// Decoded with the platform default charset.
				String strRes = new String(res);
				BDBLog.d(strRes);
				
				JSONObject jsonObject = null;
				
				try {
					jsonObject = new JSONObject(strRes);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				
				// If the reply is not valid JSON, the loading row is cleared but noMoreKomik stays
				// false, so returning to the bottom tries again.
				if(jsonObject!=null)
				{
					Vector<Komik> myKomiks = onParseJSONResult(jsonObject);
					
					// A non-empty page is appended after the existing comics.
					if(myKomiks!=null && !myKomiks.isEmpty()){
						
						homeAdapter.addKomiks(myKomiks);
						homeAdapter.setLoading(false);
						homeAdapter.notifyDataSetChanged();
					}else{
						
						// An empty or unparsable page ends paging and clears the loading row.
						noMoreKomik = true;
						homeAdapter.setLoading(false);
						homeAdapter.notifyDataSetChanged();
					}
					
				}else{
					
					//failed when parsing
					homeAdapter.setLoading(false);
					homeAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void httpConnectionFailed(DHTTPRequest req, IOException ex) {
				
				fetchKatalogTask = null;
				isLoadingMore = false;
				
				homeAdapter.setLoading(false);
				homeAdapter.notifyDataSetChanged();
				
				// Also hides the pull-to-refresh indicator, which may be showing from an update.
				if(getActivity() instanceof MainActivity && pullToRefreshLayout!=null)
				((MainActivity)getActivity()).hideLoading(pullToRefreshLayout);
					
				BDBLog.e(ex);
				Toast.makeText(getActivity(), R.string.wording_global_error, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Shared entry point for the resync broadcast, the error-view button, pull-to-refresh and the
	 * sync argument. It cancels any running update before starting a new one.
	 */
	protected void onGetUpdateKomik()
	{
		
		//clear previous task
		if(updateKatalogTask!=null)
		{
			updateKatalogTask.cancel(true);
			updateKatalogTask = null;
		}
		
		isLoading = true;
		
		if(getActivity() instanceof MainActivity && pullToRefreshLayout!=null)
			((MainActivity)getActivity()).showLoading(pullToRefreshLayout);
		
		GetKatalogRequest req = new GetKatalogRequest(getActivity(), null, null)
		{
			// Runs as the request is prepared. The first stored comic's id becomes the top id;
			// with nothing stored, the top id is null.
			@Override
			public void onPrepareRequest() {
				super.onPrepareRequest();
				
				String topKomikId = null;
				final KomikStorage storage = KomikStorage.beginTransaction(getActivity());
				final List<Komik> temp = storage.getKomiks();
				if(temp!=null&&!temp.isEmpty())
				{
					topKomikId = temp.get(0).getId();
				}
				setTopId(topKomikId);
			}
		};
		
		// All three success branches clear isLoading, hide the indicator and broadcast
		// TRIGGER_VIEWER_READY. Only a non-empty result changes the list.
		updateKatalogTask = DHTTPConnection.connectAsync(req, new DHTTPConnectionCallback() {
			
			@Override
			public void httpConnectionSuccess(DHTTPRequest req, byte[] res) {
				
				updateKatalogTask = null;
				homeAdapter.setLoading(false);
				
				String strRes = new String(res);
				BDBLog.d(strRes);
				
				JSONObject jsonObject = null;
				
				try {
					jsonObject = new JSONObject(strRes);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				
				if(jsonObject!=null)
				{
					Vector<Komik> myKomiks = onParseJSONResult(jsonObject);
					
					if(myKomiks!=null && !myKomiks.isEmpty()){
						
						// Inserted at index 0, so the newly fetched comics appear above everything
						// already listed.
						homeAdapter.insertKomiks(myKomiks, 0);
						homeAdapter.notifyDataSetChanged();
						isLoading = false;
						
						if(pullToRefreshLayout!=null)
							((MainActivity)getActivity()).hideLoading(pullToRefreshLayout);
						
						Intent intent = new Intent("dravotor.intent.action.TRIGGER_VIEWER_READY");
						getActivity().sendBroadcast(intent);
					}else{
						homeAdapter.notifyDataSetChanged();
						
						isLoading = false;
						
						if(pullToRefreshLayout!=null)
							((MainActivity)getActivity()).hideLoading(pullToRefreshLayout);
						
						Intent intent = new Intent("dravotor.intent.action.TRIGGER_VIEWER_READY");
						getActivity().sendBroadcast(intent);
					}
					
				}else{
					homeAdapter.notifyDataSetChanged();
					
					isLoading = false;
					
					if(pullToRefreshLayout!=null)
						((MainActivity)getActivity()).hideLoading(pullToRefreshLayout);
					
					Intent intent = new Intent("dravotor.intent.action.TRIGGER_VIEWER_READY");
					getActivity().sendBroadcast(intent);
				}
			}
			
			@Override
			public void httpConnectionFailed(DHTTPRequest req, IOException ex) {
				
				// On a network failure the flags and visuals are reset the same way, but
				// TRIGGER_VIEWER_FAILED is broadcast instead of TRIGGER_VIEWER_READY.
				updateKatalogTask = null;
				isLoading = false;
				
				homeAdapter.setLoading(false);
				homeAdapter.notifyDataSetChanged();
				
				if(getActivity() instanceof MainActivity && pullToRefreshLayout!=null)
					((MainActivity)getActivity()).hideLoading(pullToRefreshLayout);
				
				BDBLog.e(ex);
				Toast.makeText(getActivity(), R.string.wording_global_error, Toast.LENGTH_LONG).show();
				
				Intent intent = new Intent("dravotor.intent.action.TRIGGER_VIEWER_FAILED");
				getActivity().sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * Accepts only status 1 with a data object holding a non-empty komik array. Each entry is
	 * parsed into a Komik, collected and put into storage. For example,
	 * {"status":1,"data":{"komik":[]}} returns null, and the paging callback treats that as the
	 * end of the list. A JSONException returns null as well.
	 */
	protected Vector<Komik> onParseJSONResult(JSONObject jsonObject)
	{
		try {
			if(!jsonObject.isNull("status") && jsonObject.getInt("status")==1)
			{
				if(!jsonObject.isNull("data"))
				{
					JSONObject objData = jsonObject.getJSONObject("data");
					if(!objData.isNull("komik"))
					{
						JSONArray arrayKomik = objData.getJSONArray("komik");
						if(arrayKomik!=null&&arrayKomik.length()>0)
						{
							final KomikStorage storage = KomikStorage.beginTransaction(getActivity());
							Vector<Komik> arrKomiks = null;
							
							for(int i=0;i<arrayKomik.length();i++)
							{
								JSONObject komikObject = arrayKomik.getJSONObject(i);
								Komik komik = new Komik();
								
								komik.parse(komikObject);
								
								// Created on the first entry. Because the array is non-empty, the
								// returned vector is never null here.
								if(arrKomiks==null)
									arrKomiks = new Vector<Komik>();
								
								arrKomiks.addElement(komik);
								
								storage.putKomik(komik);
							}
							
							// Committed once after the loop, so every comic in the reply is
							// written together. An exception partway through skips the commit.
							storage.commit(getActivity());
							
							return arrKomiks;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	//test, get update info
	private void test()
	{
		UpdateModel uModel = new UpdateModel(getActivity());
		uModel.retrieve(0, new DModelDelegate<DHttpRequest, BDBModelResponse<com.aldadex.app.dravotor.v3.ds.Komik>, String>() {

			@Override
			public void success(
					BDBModelResponse<com.aldadex.app.dravotor.v3.ds.Komik> success) {
				if(1==success.getStatusCode())
				{
					com.aldadex.app.dravotor.v3.ds.Komik komik = success.getData();
					
					DravoTorUtil.triggerNotification(getActivity(), komik);
				}
			}

			@Override
			public void starting(DHttpRequest request) {
				
			}

			@Override
			public void failed(String failed) {
				
			}
		});
	}

	/**
	 * Replaces the fragment container with a viewer built from the selected comic's id, volume,
	 * subtitle and share URL. It is added to the back stack so Back returns to this list.
	 */
	@Override
	public void komikSelected(Komik komik) {
		
		ViewerFragment newFrag = ViewerFragment.newInstance(komik.getId(), komik.getVolume(), komik.getSubtitle(),komik.getShareUrl(),false);
		
		//nav to viewer
		FragmentManager manager = getActivity().getSupportFragmentManager();
		
		FragmentTransaction fTransaction = manager.beginTransaction();
		fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fTransaction.replace(R.id.fragment_container, newFrag, null);
		fTransaction.addToBackStack(null);
		fTransaction.commit();
		
	}
	
	/**
	 * Returns the same adapter instance the list shows, so changes made through it still need
	 * notifyDataSetChanged on the UI thread.
	 */
	public HomeAdapter getAdapter(){
		
		return homeAdapter;
	}
}
