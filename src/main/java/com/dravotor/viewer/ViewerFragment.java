/*
 * Shows one comic episode in a list with a title header and lets the user move to previous, next
 * or related episodes, keeping a stack of the argument bundles of every episode visited so that
 * back presses return through them. Each load goes through onLoadCerita, which marks the episode
 * read on a background thread, points the shared adapter at the new id, reloads the episode and
 * its neighbours from storage on another thread, and, when starting from scratch, fetches related
 * episodes over HTTP. The outcome of each related fetch is kept in lastRelatedStatus and
 * lastRelatedKomiks, so a later load can show it on the adapter again. When the viewer is opened
 * from a volume notification, two application-level receivers react to ready and failed broadcasts
 * while the user stays on the first episode.
 */
package com.dravotor.viewer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravotor.data.Komik;
import com.dravotor.helper.CommonHelper;
import com.dravotor.helper.HTTPConnectHelper;
import com.dravotor.model.RelatedEpisodesRequest;
import com.dravotor.share.ShareFragment;
import com.dravotor.storage.KomikStorage;
import com.aldadex.app.dravotor.R;
import com.aldadex.http.DHTTPConnection;
import com.aldadex.http.DHTTPConnectionCallback;
import com.aldadex.http.DHTTPConnectionCallbackWithBackgroundHandler;
import com.aldadex.http.DHTTPRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewerFragment extends Fragment implements
		ViewerAdapter.ViewerAdapterCallback, AbsListView.OnScrollListener {
	
	/**
	 * Actions of the broadcasts the notification receivers listen for: ready reloads the episode
	 * on screen, and failed pops the fragment back stack.
	 */
	public static final String ACTION_TRIGGER_VIEWER_READY = "dravotor.intent.action.TRIGGER_VIEWER_READY";
	public static final String ACTION_TRIGGER_VIEWER_FAILED = "dravotor.intent.action.TRIGGER_VIEWER_FAILED";
	
	private ListView listView;
	private View headerView;
	private TextView headerTitleView;
	private ViewerAdapter adapter;
	/**
	 * Last related list that was fetched and parsed; it stays null until a fetch succeeds and is
	 * not cleared when a later fetch fails, so onLoadCerita hands it back to the adapter together
	 * with lastRelatedStatus.
	 */
	private ArrayList<Komik> lastRelatedKomiks = null;
	/**
	 * Starts as STARTED, so the first load shows the related section as loading until a fetch
	 * reports back.
	 */
	private int lastRelatedStatus = ViewerAdapter.FETCH_RELATED_STARTED;
	private RelatedEpisodesRequest relatedReq;
	/**
	 * Argument bundles of the episodes visited, oldest first; the last entry is the episode on
	 * screen and the first is the fragment's own arguments.
	 */
	private ArrayList<Bundle> readEpisodesStack;
	private BroadcastReceiver triggerReadyReceiver;
	private BroadcastReceiver triggerFailedReceiver;
	/**
	 * True while the last list item is visible, so the analytics event fires once per arrival at
	 * the end rather than on every scroll callback.
	 */
	private boolean scrollingReachEnd;
	
	/**
	 * Stores the episode's fields and also its toString text under "komik"; onLoadCerita tries to
	 * parse that text as JSON and, when it parses, takes id, volume and subtitle from it and looks
	 * up only the previous and next episodes around it.
	 */
	public static final ViewerFragment newInstance(Komik komik, boolean fromVolumeNotification) {
		ViewerFragment f = new ViewerFragment();
		Bundle args = new Bundle();
		args.putString("komik id", komik.getId());
		args.putString("volume", komik.getVolume());
		args.putString("subtitle", komik.getSubtitle());
		args.putString("share url", komik.getShareUrl());
		args.putString("komik", komik.toString());
		args.putBoolean("notification", fromVolumeNotification);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Without a "komik" entry, onLoadCerita reads id, volume and subtitle from the separate keys
	 * and asks the adapter to reload from the database.
	 */
	public static final ViewerFragment newInstance(String komikId, String volume, String subtitle, String shareUrl, boolean fromVolumeNotification) {
		ViewerFragment f = new ViewerFragment();
		Bundle args = new Bundle();
		args.putString("komik id", komikId);
		args.putString("volume", volume);
		args.putString("subtitle", subtitle);
		args.putString("share url", shareUrl);
		args.putBoolean("notification", fromVolumeNotification);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Pushes the chosen episode and loads it with a fresh related fetch; a null bundle is ignored.
	 * Leaving the first episode of a notification launch unregisters both receivers, and the null
	 * checks keep a later push from unregistering a receiver that is already gone, which Android
	 * rejects with an exception.
	 */
	@Override
	public void nextDidClicked(Bundle args) {
		if (args != null) {
			if (adapter != null) {
				// The same adapter is reused for the next episode, so its current content is
				// cleaned up before the switch.
				adapter.cleanUp();
			}
			readEpisodesStack.add(args);
			onLoadCerita(args, true);
			if (getArguments().getBoolean("notification")) {
				if (triggerReadyReceiver != null) {
	        		getActivity().getApplicationContext().unregisterReceiver(triggerReadyReceiver);
	        		triggerReadyReceiver = null;
	        	}
	        	if (triggerFailedReceiver != null) {
	        		getActivity().getApplicationContext().unregisterReceiver(triggerFailedReceiver);
	        		triggerFailedReceiver = null;
	        	}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so the stack and the adapter survive activity
		// recreation, and onStart then reloads the episode on top of the stack.
		setRetainInstance(true);
		
		// With saved state the retained stack is left as it is; if it is still null, onStart
		// builds it before loading.
		if ( savedInstanceState == null ) {
			this.readEpisodesStack = new ArrayList<Bundle>();
			this.readEpisodesStack.add(getArguments());
		}
		// The ready and failed receivers exist only while the user is on the first episode opened
		// from a volume notification. Navigating away unregisters them, and going back to stack
		// size 1 registers them again. They are held by the application, which outlives the
		// activities that this retained fragment passes through.
		if (getArguments().getBoolean("notification")) {
			triggerReadyReceiver = createReadyBroadcastReceiver();
			getActivity().getApplicationContext().registerReceiver(
	        		triggerReadyReceiver, 
	        		new IntentFilter(ACTION_TRIGGER_VIEWER_READY)
	        );
	        triggerFailedReceiver = createFailedBroadcastReceiver();
	        getActivity().getApplicationContext().registerReceiver(
	        		triggerFailedReceiver, 
	        		new IntentFilter(ACTION_TRIGGER_VIEWER_FAILED)
	        );
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the header is inflated here but added to the list in
		// onViewCreated, which runs after this method returns.
		View rootView = inflater.inflate(R.layout.fragment_viewer,
				null);

		headerView = inflater.inflate(R.layout.view_viewer_title, null);
		headerTitleView = (TextView) headerView.findViewById(R.id.title_textView);
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// Unregisters whichever receivers are still held; they are null after the user navigated
		// away from the first episode, so nothing is unregistered twice.
		super.onDestroy();
		if (triggerReadyReceiver != null) {
    		getActivity().getApplicationContext().unregisterReceiver(triggerReadyReceiver);
    		triggerReadyReceiver = null;
    	}
    	if (triggerFailedReceiver != null) {
    		getActivity().getApplicationContext().unregisterReceiver(triggerFailedReceiver);
    		triggerFailedReceiver = null;
    	}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0) {
			// For example, with 20 items, 15 as the first visible and 5 visible, 15 + 5 >= 20
			// counts as the end and logs once; scrolling back so that 10 is first resets the flag
			// for the next arrival.
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				if ( !scrollingReachEnd ) {
					scrollingReachEnd = true;
					CommonHelper.gaHitEvent(
						getActivity(),
						"user experience",
						"scolling to end",
						"viewer fragment"
					);
				}
			} else {
				scrollingReachEnd = false;
			}
		} else {
			// An empty list never counts as reaching the end.
			scrollingReachEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Rebuilds the stack if onCreate skipped it, then reloads the episode on top with a fresh
		// related fetch each time the fragment starts.
		if ( this.readEpisodesStack == null ) {
			this.readEpisodesStack = new ArrayList<Bundle>();
			this.readEpisodesStack.add(getArguments());
		}
		onLoadCerita(this.readEpisodesStack.get(this.readEpisodesStack.size() - 1), true);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		listView = (ListView) view.findViewById(R.id.viewer_listView);
		// The header is added here, before any setAdapter call, because onStart and the loads it
		// starts run after onViewCreated.
		listView.addHeaderView(headerView);
		listView.setOnScrollListener(this);
	}
	
	/**
	 * Returns true when it popped an episode and loaded the one below it; with one entry or none
	 * it returns false, so the caller handles back itself. Example: stack [A, B] pops B and shows
	 * A, and on a notification launch both receivers are registered again because the size is back
	 * to 1.
	 */
	public boolean onViewerFragmentBackPressed() {
		boolean handled;
		if (this.readEpisodesStack != null && this.readEpisodesStack.size() > 1) {
			this.readEpisodesStack.remove(this.readEpisodesStack.size() - 1);
			if (getArguments().getBoolean("notification") && this.readEpisodesStack.size() == 1) {
				triggerReadyReceiver = createReadyBroadcastReceiver();
				getActivity().getApplicationContext().registerReceiver(
		        		triggerReadyReceiver, 
		        		new IntentFilter(ACTION_TRIGGER_VIEWER_READY)
		        );
		        triggerFailedReceiver = createFailedBroadcastReceiver();
		        getActivity().getApplicationContext().registerReceiver(
		        		triggerFailedReceiver, 
		        		new IntentFilter(ACTION_TRIGGER_VIEWER_FAILED)
		        );
			}
			if (adapter != null) {
				adapter.cleanUp();
			}
			handled = true;
			onLoadCerita(this.readEpisodesStack.get(this.readEpisodesStack.size() - 1), true);
		} else {
			handled = false;
		}
		return handled;
	}
	
	@Override
	public void prevDidClicked(Bundle args) {
		if (args != null) {
			if (adapter != null) {
				adapter.cleanUp();
			}
			readEpisodesStack.add(args);
			onLoadCerita(args, true);
			if (getArguments().getBoolean("notification")) {
				if (triggerReadyReceiver != null) {
	        		getActivity().getApplicationContext().unregisterReceiver(triggerReadyReceiver);
	        		triggerReadyReceiver = null;
	        	}
	        	if (triggerFailedReceiver != null) {
	        		getActivity().getApplicationContext().unregisterReceiver(triggerFailedReceiver);
	        		triggerFailedReceiver = null;
	        	}
			}
		}
	}
	
	@Override
	public void refreshKomikClicked() {
		if ( this.readEpisodesStack == null ) {
			this.readEpisodesStack = new ArrayList<Bundle>();
			this.readEpisodesStack.add(getArguments());
		}
		onLoadCerita(this.readEpisodesStack.get(this.readEpisodesStack.size() - 1), false);
	}

	@Override
	public void refreshRelatedClicked() {
		// Falls back to the fragment's arguments when the stack is null or empty; otherwise it
		// uses the episode on screen.
		Bundle args = getArguments();
		if ( this.readEpisodesStack != null && ! this.readEpisodesStack.isEmpty() ) {
			args = this.readEpisodesStack.get(this.readEpisodesStack.size() - 1);
		}
		String komikId = args.getString("komik id");
		RelatedEpisodesRequest relatedReq = new RelatedEpisodesRequest(getActivity(), komikId);
		this.adapter.updateFetchRelated(ViewerAdapter.FETCH_RELATED_STARTED, null);
		this.lastRelatedStatus = ViewerAdapter.FETCH_RELATED_STARTED;
		// The async callbacks update the adapter and the last status and list the same way as the
		// worker thread in onLoadCerita.
		DHTTPConnection.connectAsync(relatedReq, new DHTTPConnectionCallback() {
			
			private long syncStarted;
			
			{
				// Start time for the timing hit, taken when the callback is created just before
				// the request is sent.
				this.syncStarted = System.currentTimeMillis();
			}
			
			@Override
			public void httpConnectionFailed(DHTTPRequest request,
					IOException error) {
				Log.d("bdb", error.toString());
				CommonHelper.gaHitTiming(
					getActivity(),
					"fetch related",
					System.currentTimeMillis() - syncStarted,
					"fetch related failed",
					"fetch related failed"
				);
				adapter.updateFetchRelated(ViewerAdapter.FETCH_RELATED_FAILED, null);
				lastRelatedStatus = ViewerAdapter.FETCH_RELATED_FAILED;
			}

			@Override
			public void httpConnectionSuccess(DHTTPRequest request, byte[] data) {
				CommonHelper.gaHitTiming(
					getActivity(),
					"fetch related",
					System.currentTimeMillis() - syncStarted,
					"fetch related success",
					"fetch related success"
				);
				final ArrayList<Komik> relatedKomiks = parseRelatedKomiks(data);
				// A null parse result (no data, no related array, an empty array or bad JSON) is
				// shown as a failure.
				if ( relatedKomiks != null ) {
					adapter.updateFetchRelated(ViewerAdapter.FETCH_RELATED_SUCCESS, relatedKomiks);
					lastRelatedStatus = ViewerAdapter.FETCH_RELATED_SUCCESS;
					lastRelatedKomiks = relatedKomiks;
				} else {
					adapter.updateFetchRelated(ViewerAdapter.FETCH_RELATED_FAILED, null);
					lastRelatedStatus = ViewerAdapter.FETCH_RELATED_FAILED;
				}
			}
			
		});
	}
	
	@Override
	public void relatedEpisodeClicked(Komik relatedKomik) {
		if (adapter != null) {
			adapter.cleanUp();
		}
		Bundle args = new Bundle();
		args.putString("komik id", relatedKomik.getId());
		args.putString("volume", relatedKomik.getVolume());
		args.putString("subtitle", relatedKomik.getSubtitle());
		args.putString("share url", relatedKomik.getShareUrl());
		readEpisodesStack.add(args);
		onLoadCerita(args, true);
		if (getArguments().getBoolean("notification")) {
			if (triggerReadyReceiver != null) {
        		getActivity().getApplicationContext().unregisterReceiver(triggerReadyReceiver);
        		triggerReadyReceiver = null;
        	}
        	if (triggerFailedReceiver != null) {
        		getActivity().getApplicationContext().unregisterReceiver(triggerFailedReceiver);
        		triggerFailedReceiver = null;
        	}
		}
	}
	
	@Override
	public void shareDidClicked() {
		Bundle args = getArguments();
		if ( this.readEpisodesStack != null && ! this.readEpisodesStack.isEmpty() ) {
			args = this.readEpisodesStack.get(this.readEpisodesStack.size() - 1);
		}
		String komikId = args.getString("komik id");
		String volume = args.getString("volume");
		String subtitle = args.getString("subtitle");
		String url = args.getString("share url");
		
		StringBuffer buffer = new StringBuffer(getActivity().getResources().getString(R.string.share_title_prefix))
				.append(" #").append(volume).append(" ").append(subtitle);
		String title = buffer.toString();
		
		CommonHelper.gaHitEvent(
				getActivity(),
				"user action",
				"click share", 
				"viewer" );
		
		ShareFragment shareFragment = ShareFragment.newInstance(
				komikId, 
				ShareFragment.TYPE_SHARE_KOMIK, 
				title, 
				url
			);
        // Replaces the container contents and adds the change to the back stack, so back returns
        // to the viewer.
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.fragment_container, shareFragment, "SHARE_FRAGMENT");
        fTransaction.addToBackStack(null);
        fTransaction.commit();
	}
	
	/**
	 * Pops the top back stack entry at once; when getFragmentManager returns null, the pop is
	 * skipped.
	 */
	protected BroadcastReceiver createFailedBroadcastReceiver() {
		return new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				FragmentManager fMgr = getFragmentManager();
				if ( fMgr != null) {
					fMgr.popBackStackImmediate();
				}
			}
		};
	}
	
	/**
	 * Cleans up the adapter and reloads the episode on top of the stack without a new related
	 * fetch.
	 */
	protected BroadcastReceiver createReadyBroadcastReceiver() {
		return new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (adapter != null) {
					adapter.cleanUp();
				}
				onLoadCerita(readEpisodesStack.get(readEpisodesStack.size() - 1), false);
			}
		};
	}

	/**
	 * fromScratch true also starts a new related request; false keeps and replays the related
	 * outcome from before.
	 */
	protected void onLoadCerita(Bundle args, boolean fromScratch) {
		Komik komik = null;
		String komikString = args.getString("komik");
		// If the "komik" string is missing or not valid JSON, komik stays null and the separate
		// keys are used.
		if (komikString != null) {
			try {
				JSONObject o = new JSONObject(komikString);
				komik = new Komik();
				komik.parse(o);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		String komikId, volume, subtitle;
		if (komik == null) {
			komikId = args.getString("komik id");
			volume = args.getString("volume");
			subtitle = args.getString("subtitle");
		} else {
			komikId = komik.getId();
			volume = komik.getVolume();
			subtitle = komik.getSubtitle();
		}
		
		// Marks the episode read on its own thread, apart from the loads below.
		new Thread(new PrivateMarkReadRunnable(getActivity(), komikId)).start();
        
        // Header text for volume 12 and subtitle Finale is "#12 Finale".
        headerTitleView.setText(new StringBuffer("#").append(volume).append(" ").append(subtitle).toString());
        // One adapter serves every episode; later loads switch its id and reset it instead of
        // building a new one.
        if (adapter == null) {
        	adapter = new ViewerAdapter(getActivity(), komikId, volume, subtitle);
        	adapter.setCallback(this);
        } else {
        	adapter.setKomikId(komikId);
        	adapter.resetViewer();
        }
        listView.setAdapter(adapter);
        // Replays the last related outcome at once, so a reload with fromScratch false still shows
        // the list fetched earlier.
        adapter.updateFetchRelated(lastRelatedStatus, lastRelatedKomiks);
        
        if (komik == null) {
        	// Read here, as the fragment may leave its activity before the thread ends.
        	final Activity activity = getActivity();
			new Thread() {
				public void run() {
					// The reload runs off the UI thread, and its result is applied on the UI
					// thread through ReloadFromDatabaseResultRunnable.
					Komik[] komiks = adapter.reloadFromDatabase();
					activity.runOnUiThread(new ReloadFromDatabaseResultRunnable(ViewerFragment.this, komiks));
				}
			}.start();
        } else {
        	// With a parsed komik, storage is asked only for its previous and next episodes.
        	new Thread(new ReloadKomikPrevNextRunnable(this, komik)).start();
        }
        
        if ( fromScratch ) {
        	// Kept in a field that the worker thread reads when it starts; the adapter and the
        	// status are set to STARTED first, so the UI shows loading.
        	this.relatedReq = new RelatedEpisodesRequest(getActivity(), komikId);
			this.adapter.updateFetchRelated(ViewerAdapter.FETCH_RELATED_STARTED, null);
			this.lastRelatedStatus = ViewerAdapter.FETCH_RELATED_STARTED;
			new Thread() {
				
				@Override
				public void run() {
					// connectSync runs on this worker thread; httpConnectionSuccess uses the list
					// that processDataInBackground stored in komiks and treats null as a failure.
					new HTTPConnectHelper().connectSync(relatedReq, new DHTTPConnectionCallbackWithBackgroundHandler() {
						
						private long syncStarted = System.currentTimeMillis();
						private ArrayList<Komik> komiks;
						
						@Override
						public void httpConnectionFailed(DHTTPRequest request,
								IOException error) {
							Log.d("bdb", error.toString());
							CommonHelper.gaHitTiming(
								getActivity(),
								"fetch related",
								System.currentTimeMillis() - syncStarted,
								"fetch related failed",
								"fetch related failed"
							);
							adapter.updateFetchRelated(ViewerAdapter.FETCH_RELATED_FAILED, null);
							lastRelatedStatus = ViewerAdapter.FETCH_RELATED_FAILED;
						}
						
						@Override
						public void httpConnectionSuccess(DHTTPRequest request) {
							CommonHelper.gaHitTiming(
								getActivity(),
								"fetch related",
								System.currentTimeMillis() - syncStarted,
								"fetch related success",
								"fetch related success"
							);
							if ( komiks != null ) {
								adapter.updateFetchRelated(ViewerAdapter.FETCH_RELATED_SUCCESS, komiks);
								lastRelatedStatus = ViewerAdapter.FETCH_RELATED_SUCCESS;
								lastRelatedKomiks = komiks;
							} else {
								adapter.updateFetchRelated(ViewerAdapter.FETCH_RELATED_FAILED, null);
								lastRelatedStatus = ViewerAdapter.FETCH_RELATED_FAILED;
							}
						}
						
						@Override
						public void processDataInBackground(
								DHTTPRequest request, byte[] data) {
							komiks = parseRelatedKomiks(data);
						}
					});
				}
			}.start();
        }
        
        // Screen hit named after the volume, sent on every load.
        CommonHelper.gaHitScreen(getActivity(), "ViewerFrag v " + volume);
	}
	
	/**
	 * Returns null when the body has no data object, no related array or an empty array, or is not
	 * valid JSON. Otherwise it parses each entry, collects the ids and returns the stored episodes
	 * from KomikStorage when findKomikByIds gives a non-null list, falling back to the parsed
	 * list.
	 */
	protected ArrayList<Komik> parseRelatedKomiks(byte[] bytes) {
		try {
			JSONObject o = new JSONObject(new String(bytes));
			if ( ! o.isNull("data") ) {
				JSONObject data = o.getJSONObject("data");
				if ( ! data.isNull("related") ) {
					JSONArray related = data.getJSONArray("related");
					if ( related != null && related.length() > 0 ) {
						ArrayList<String> temp = null;
						ArrayList<Komik> list = null;
						for (int i = 0; i < related.length(); i++) {
							JSONObject object = related.getJSONObject(i);
							Komik komik = new Komik();
							komik.parse(object);
							if ( temp == null ) {
								temp = new ArrayList<String>();
							}
							temp.add(komik.getId());
							if ( list == null ) {
								list = new ArrayList<Komik>();
							}
							list.add(komik);
						}
						// Stored rows are preferred over the parsed entries when storage finds
						// them.
						KomikStorage storage = KomikStorage.beginTransaction(getActivity());
						if ( temp != null ) {
							List<Komik> komiks = storage.findKomikByIds(temp);
							if ( komiks != null ) {
								return new ArrayList<Komik>(komiks);
							}
						}
						return list;
					} else {
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("bdb", "ERROR PARSE RELATED JSON : " + e.toString());
		}
		return null;
	}
	
	/**
	 * Builds a three-slot array of the current, previous and next episode, in that order, from
	 * storage, and hands it to the UI thread.
	 */
	private static class ReloadKomikPrevNextRunnable implements Runnable {

		private ViewerFragment fragment;
		private Komik currentKomik;
		// Taken when made, as the fragment may leave its activity before the thread runs.
		private Activity activity;
		
		ReloadKomikPrevNextRunnable(ViewerFragment fragment, Komik currentKomik) {
			this.fragment = fragment;
			this.currentKomik = currentKomik;
			// Activity taken in the constructor, which runs on the UI thread, instead of being
			// read later from the worker thread.
			this.activity = fragment.getActivity();
		}
		
		@Override
		public void run() {
			KomikStorage storage = KomikStorage.beginTransaction(this.activity);
			Komik[] komiks = new Komik[] {
				currentKomik,
				storage.findPrevKomikById(currentKomik.getId()),
				storage.findNextKomikById(currentKomik.getId()),
			};
			this.activity.runOnUiThread(new ReloadFromDatabaseResultRunnable(this.fragment, komiks));
		}
		
	}
	
	/**
	 * Runs on the UI thread, passes the array to the fragment's adapter and refreshes the list;
	 * both reload paths in onLoadCerita end here.
	 */
	private static class ReloadFromDatabaseResultRunnable implements Runnable {
		
		private ViewerFragment fragment;
		private Komik[] komiks;
		
		ReloadFromDatabaseResultRunnable(ViewerFragment fragment, Komik[] komiks) {
			this.fragment = fragment;
			this.komiks = komiks;
		}
		
		@Override
		public void run() {
			fragment.adapter.setReloadResult(this.komiks);
			fragment.adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Marks one episode read inside a storage transaction on a background thread.
	 */
	private static class PrivateMarkReadRunnable implements Runnable {
		
		private Context context;
		private String komikId;
		
		PrivateMarkReadRunnable(Context context, String komikId) {
			this.context = context;
			this.komikId = komikId;
		}
		
		@Override
		public void run() {
			KomikStorage storage = KomikStorage.beginTransaction(context);
			storage.setKomikAsRead(komikId);
			// The commit takes the same context that began the transaction.
			storage.commit(context);
		}
	}
}
