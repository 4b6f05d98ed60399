/*
 * Shows a scrolling list of entries kept in local storage and fills it from the server with three
 * kinds of request: a starter page when nothing is stored, a request anchored on the first stored
 * entry's id (on open and on pull-to-refresh), and a paging request anchored on the last stored
 * entry's id (when scrolling nears the end). Each successful response is parsed from JSON, added
 * to storage, sorted and committed, then handed to the adapter. The isLoading flag and the single
 * getCoretanReqTask field are shared by all three fetch methods, so only one request runs at a
 * time. onCreate builds the adapter and may start a fetch before any view exists; onViewCreated
 * later attaches that adapter and brings the refresh indicator into line with the loading flag.
 */
package com.dravotor.coretan;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dravotor.data.Coretan;
import com.dravotor.dev.BDBLog;
import com.dravotor.helper.CommonHelper;
import com.dravotor.model.CoretanRequest;
import com.dravotor.share.ShareFragment;
import com.dravotor.storage.CoretanStorage;
import com.aldadex.app.dravotor.R;
import com.aldadex.http.DHTTPConnection;
import com.aldadex.http.DHTTPConnectionCallback;
import com.aldadex.http.DHTTPRequest;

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
 * Acts as its own pull-to-refresh, scroll and item-click listener, and as the adapter's callback
 * for share clicks.
 */
public class CoretanFragment extends Fragment implements OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CoretanAdapter.Callback {

	public static CoretanFragment newInstance() {
		return new CoretanFragment();
	}
	
	/**
	 * The outstanding request, if any; each callback clears it, except when it returns early
	 * because the fragment is detached.
	 */
	private AsyncTask<?, ?, ?> getCoretanReqTask;
	
	private ListView listView;
	
	private CoretanAdapter adapter;
	
	private PullToRefreshLayout pullToRefreshLayout;
	
	/**
	 * Fragment-level guard checked by every fetch method; it is distinct from the adapter's own
	 * loading flag, which onScroll reads.
	 */
	private boolean isLoading;
	
	/**
	 * Once false, scrolling no longer requests more pages; onCreate is the only place that sets it
	 * back to true.
	 */
	private boolean hasMore;
	
	/**
	 * Kept from the latest onScroll call so the visible range can be passed to the adapter when
	 * scrolling stops.
	 */
	private int lastVisibleStartIndex;
	
	private int lastVisibleCount;
	
	public CoretanFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Each new instance, first or re-created after a rotation, shows stored entries at once,
		// then asks only for entries newer than the top one; with an empty store a starter page is
		// fetched instead. No request outlives the old instance, so its loading flag is not kept.
		if (adapter == null) {
			// Paging stays enabled until a paging response brings back no entries.
			hasMore = true;
			adapter = new CoretanAdapter(getActivity());
			adapter.setCallback(this);
			
			CoretanStorage storage = CoretanStorage.beginTransaction(getActivity());
			List<Coretan> coretans = storage.getCoretans();
			if (coretans != null && coretans.size() > 0) {
				adapter.addCoretans(coretans);
				
				// then let's load new entries!
				String topId = coretans.get(0).getCoretanId();
				onFetchNewCoretan(topId);
			}
			else {
				onFetchStarterCoretan();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflated with no parent; the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_coretan, null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onRefreshStarted(View view) {
		CommonHelper.gaHitEvent(getActivity(), "user experience", "pull to refresh", "parade fragment");
		
		CoretanStorage storage = CoretanStorage.beginTransaction(getActivity());
		List<Coretan> coretans = storage.getCoretans();
		// With nothing stored there is no top id, so pulling fetches the starter page.
		if (coretans != null && coretans.size() > 0) {
			String topId = coretans.get(0).getCoretanId();
			onFetchNewCoretan(topId);
		} else {
			onFetchStarterCoretan();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("is loading", isLoading);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		lastVisibleStartIndex = firstVisibleItem;
		lastVisibleCount = visibleItemCount;
		
		// Fires when the rows left below the first visible one are within one screen of the end;
		// with 30 rows and 8 visible, 30 - 8 = 22 <= first + 8 holds once the first visible index
		// reaches 14.
		if (adapter != null && !adapter.isEmpty() && !adapter.isLoading() && hasMore && (totalItemCount - visibleItemCount <= firstVisibleItem + visibleItemCount)) {
			// near the end of the list
			
			// take the oldest stored entry as the paging anchor
			CoretanStorage storage = CoretanStorage.beginTransaction(getActivity());
			List<Coretan> coretans = storage.getCoretans();
			
			String bottomId = null;
			if (coretans != null && coretans.size() > 0) {
				Coretan bottomCoretan = coretans.get(coretans.size()-1);
				bottomId = bottomCoretan.getCoretanId();
			}
			
			// With nothing stored there is no anchor, so no request is made, though the analytics
			// event below is still sent.
			if (bottomId != null) {
				// so we can load more...
				onFetchMoreCoretan(bottomId);
			}
			
			CommonHelper.gaHitEvent(getActivity(), "user experience", "scolling to end", "parade fragment");
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Passes along the range recorded by the latest onScroll call, since this callback
			// itself carries no positions.
			if (adapter != null) {
				// restore performance
				adapter.cleanUp(lastVisibleStartIndex, lastVisibleCount);
			}
		}
	}

	@Override
	public void onShareButtonClicked(Coretan coretan, int index) {
		CommonHelper.gaHitEvent(getActivity(), "user action", "click share", "parade");
		
		ShareFragment fragment = ShareFragment.newInstance(coretan.getCoretanId(), ShareFragment.TYPE_SHARE_CORETAN, getResources().getString(R.string.share_coretan_title), coretan.getShareUrl());
		
		// show the share fragment
		FragmentManager fManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fTransaction = fManager.beginTransaction();
		
		fTransaction.replace(R.id.fragment_container, fragment, "SHARE_FRAGMENT");
		// Being on the back stack, pressing Back pops the share fragment and shows this list
		// again.
		fTransaction.addToBackStack(null);
		fTransaction.commit();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		CommonHelper.gaHitScreen(getActivity(), "ParadeFrag");
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		listView = (ListView)view.findViewById(R.id.coretan_listView);
		pullToRefreshLayout = (PullToRefreshLayout)view.findViewById(R.id.ptr_layout);
		
		// Registering this fragment as listener routes each pull to onRefreshStarted.
		ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable()
        		.listener(this)
        		.setup(pullToRefreshLayout);
		
		// ListView ...
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		// The adapter already exists because onCreate runs before onViewCreated.
		listView.setAdapter(adapter);
		
		// A fetch started in onCreate ran while the layout was still null and skipped the
		// indicator, so it is switched on here if that request is still pending.
		pullToRefreshLayout.setRefreshing(isLoading);
	}
	
	/**
	 * Requests the page after the given id and appends it; an empty reply turns paging off.
	 */
	protected void onFetchMoreCoretan(String bottomId) {
		
		// While a request is pending, the call does nothing, so repeated scroll events while near
		// the end start no duplicate requests.
		if (!isLoading) {
			
			// Cancels a task left behind when an earlier callback returned before clearing the
			// field.
			if (getCoretanReqTask != null) {
				getCoretanReqTask.cancel(true);
				getCoretanReqTask = null;
			}
			
			isLoading = true;
			adapter.setLoading(true);
			if (pullToRefreshLayout!= null) {
				pullToRefreshLayout.setRefreshing(true);
			}
			
			// The anchor goes in the second id slot, with the first left null; the new-entries
			// request swaps them.
			CoretanRequest req = new CoretanRequest(getActivity(), null, bottomId, 10);
			getCoretanReqTask = DHTTPConnection.connectAsync(req, new DHTTPConnectionCallback() {
				
				@Override
				public void httpConnectionSuccess(DHTTPRequest request, byte[] data) {
					// Reset before the detach check so that a later fetch is not blocked even when
					// this response is dropped.
					isLoading = false;

					// The fragment may be detached when the response arrives; getActivity() is
					// then null and the calls below need it.
					if (getActivity() == null) {
						return;
					}
					adapter.setLoading(false);
					if (pullToRefreshLayout != null) {
						pullToRefreshLayout.setRefreshComplete();
					}
					
					getCoretanReqTask = null;
					
					// parsing JSON Data
					String json = new String(data);
					BDBLog.d(json);
					
					JSONObject obj = null;
					if (json != null) {
						try {
							// Malformed JSON leaves obj null, which falls through to turning
							// paging off below.
							obj = new JSONObject(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (obj != null) {
						// A missing status is accepted, and an unreadable one is only printed;
						// either way parsing goes on to the data.
						if (!obj.isNull("status")) {
							try {
								int status = obj.getInt("status");
								if (status != 1) {
									// Sends a non-1 status through the failure handler, which
									// resets the state, logs the error and shows the error toast,
									// leaving hasMore unchanged.
									httpConnectionFailed(request, new IOException("invalid content - status from server != 1"));
									return;
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						
						if (!obj.isNull("data")) {
							try {
								JSONObject objData = obj.getJSONObject("data");
								
								if (!objData.isNull("coretan")) {
									JSONArray arrayCoretan = objData.getJSONArray("coretan");
						
									if (arrayCoretan != null) {
										Vector<Coretan> temp = null;
										
										// A JSONException on any element jumps to the catch below
										// before anything is stored, so if element 3 fails,
										// elements 0 to 2 are dropped too.
										for (int i=0; i<arrayCoretan.length(); i++) {
											JSONObject objCoretan = arrayCoretan.getJSONObject(i);
											
											if (temp == null) {
												temp = new Vector<Coretan>();
											}
											
											temp.addElement(new Coretan(objCoretan));
										}
										
										// temp stays null when the array is empty, so an empty
										// page stores nothing and falls through.
										if (temp != null) {
											// Entries are added and the storage is sorted before
											// the commit, so the first and last stored entries,
											// later read as anchors, reflect the new batch.
											CoretanStorage storage = CoretanStorage.beginTransaction(getActivity());
											storage.addCoretans(temp);
											storage.sort();
											storage.commit(getActivity());
											
											adapter.addCoretans(temp);
											adapter.notifyDataSetChanged();
											return;
										}
									}
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					
					
					// Reached when the reply has no data, no coretan array, an empty array or
					// unparsable JSON, so one such reply stops all further paging.
					hasMore = false;
					adapter.notifyDataSetChanged();
				}
				
				@Override
				public void httpConnectionFailed(DHTTPRequest request, IOException e) {
					// Also called directly from the success handler when the server status is not
					// 1.
					isLoading = false;
					
					if (getActivity() == null) {
						return;
					}
					
					adapter.setLoading(false);
					adapter.notifyDataSetChanged();
					if (pullToRefreshLayout != null) {
						pullToRefreshLayout.setRefreshComplete();
					}
					
					getCoretanReqTask = null;
					
					BDBLog.e(e);
					
					Toast.makeText(getActivity(), R.string.wording_global_error, Toast.LENGTH_SHORT).show();
				}
			});
			
			
		}
	}
	
	/**
	 * Requests entries relative to the first stored id and puts them at the top of the list.
	 */
	protected void onFetchNewCoretan(String topId) {
		if (!isLoading) {
			
			if (getCoretanReqTask != null) {
				getCoretanReqTask.cancel(true);
				getCoretanReqTask = null;
			}
			
			isLoading = true;
			adapter.setLoading(true);
			
			if (pullToRefreshLayout != null) {
				pullToRefreshLayout.setRefreshing(true);
			}
			
			// The anchor goes in the first id slot and the second is null.
			CoretanRequest req = new CoretanRequest(getActivity(), topId, null, 10);
			getCoretanReqTask = DHTTPConnection.connectAsync(req, new DHTTPConnectionCallback() {
				
				@Override
				public void httpConnectionSuccess(DHTTPRequest request, byte[] data) {
					isLoading = false;

					// The fragment may be detached when the response arrives; getActivity() is
					// then null and the calls below need it.
					if (getActivity() == null) {
						return;
					}
					adapter.setLoading(false);
					getCoretanReqTask = null;
					
					if (pullToRefreshLayout != null) {
						pullToRefreshLayout.setRefreshComplete();
					}
					
					// parsing JSON Data
					String json = new String(data);
					BDBLog.d(json);
					
					JSONObject obj = null;
					if (json != null) {
						try {
							obj = new JSONObject(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (obj != null) {
						if (!obj.isNull("status")) {
							try {
								int status = obj.getInt("status");
								if (status != 1) {
									httpConnectionFailed(request, new IOException("invalid content - status from server != 1"));
									return;
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						
						if (!obj.isNull("data")) {
							try {
								JSONObject objData = obj.getJSONObject("data");
								
								if (!objData.isNull("coretan")) {
									JSONArray arrayCoretan = objData.getJSONArray("coretan");
						
									if (arrayCoretan != null) {
										Vector<Coretan> temp = null;
										
										for (int i=0; i<arrayCoretan.length(); i++) {
											JSONObject objCoretan = arrayCoretan.getJSONObject(i);
											
											if (temp == null) {
												temp = new Vector<Coretan>();
											}
											
											temp.addElement(new Coretan(objCoretan));
										}
										
										if (temp != null) {
											CoretanStorage storage = CoretanStorage.beginTransaction(getActivity());
											storage.addCoretans(temp);
											storage.sort();
											storage.commit(getActivity());
											
											// Inserted at position 0, ahead of the rows already
											// shown, while storage holds the merged and sorted
											// list.
											adapter.insertCoretans(0, temp);
										}
									}
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					// Refreshes the list even when nothing was added, so the adapter's cleared
					// loading state is shown.
					adapter.notifyDataSetChanged();
				}
				
				@Override
				public void httpConnectionFailed(DHTTPRequest request, IOException e) {
					isLoading = false;
					
					if (getActivity() == null) {
						return;
					}
					
					adapter.setLoading(false);
					adapter.notifyDataSetChanged();
					if (pullToRefreshLayout != null) {
						pullToRefreshLayout.setRefreshComplete();
					}
					
					getCoretanReqTask = null;
					
					BDBLog.e(e);
					
					Toast.makeText(getActivity(), R.string.wording_global_error, Toast.LENGTH_SHORT).show();
				}
			});
			
			
		}
	}
	
	/**
	 * Requests a first page with no anchor id, used when storage is empty.
	 */
	protected void onFetchStarterCoretan() {
		if (!isLoading) {
			if (getCoretanReqTask != null) {
				getCoretanReqTask.cancel(true);
				getCoretanReqTask = null;
			}
			
			isLoading = true;
			adapter.setLoading(true);
			
			if (pullToRefreshLayout != null) {
				pullToRefreshLayout.setRefreshing(true);
			}
			
			// Both id slots are null, since there is no stored entry to anchor on.
			CoretanRequest req = new CoretanRequest(getActivity(), null, null, 10);
			getCoretanReqTask = DHTTPConnection.connectAsync(req, new DHTTPConnectionCallback() {
				
				@Override
				public void httpConnectionSuccess(DHTTPRequest request, byte[] data) {
					
					isLoading = false;
					
					if (getActivity() == null) {
						return;
					}
					
					adapter.setLoading(false);
					
					if (pullToRefreshLayout != null) {
						pullToRefreshLayout.setRefreshComplete();
					}
					
					getCoretanReqTask = null;
					
					// parsing JSON Data
					String json = new String(data);
					BDBLog.d(json);
					
					JSONObject obj = null;
					if (json != null) {
						try {
							obj = new JSONObject(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (obj != null) {
						if (!obj.isNull("status")) {
							try {
								int status = obj.getInt("status");
								if (status != 1) {
									httpConnectionFailed(request, new IOException("invalid content - status from server != 1"));
									return;
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						
						if (!obj.isNull("data")) {
							try {
								JSONObject objData = obj.getJSONObject("data");
								
								if (!objData.isNull("coretan")) {
									JSONArray arrayCoretan = objData.getJSONArray("coretan");
						
									if (arrayCoretan != null) {
										Vector<Coretan> temp = null;
										
										for (int i=0; i<arrayCoretan.length(); i++) {
											JSONObject objCoretan = arrayCoretan.getJSONObject(i);
											
											if (temp == null) {
												temp = new Vector<Coretan>();
											}
											
											temp.addElement(new Coretan(objCoretan));
										}
										
										if (temp != null) {
											CoretanStorage storage = CoretanStorage.beginTransaction(getActivity());
											storage.addCoretans(temp);
											storage.sort();
											storage.commit(getActivity());
											
											// Appended, since the list was empty when this request
											// was made from onCreate or a pull on an empty store.
											adapter.addCoretans(temp);
										}
									}
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					// Unlike the paging request, an empty starter reply leaves hasMore untouched,
					// so scrolling can still trigger paging later.
					adapter.notifyDataSetChanged();
				}
				
				@Override
				public void httpConnectionFailed(DHTTPRequest request, IOException e) {
					isLoading = false;
					
					if (getActivity() == null) {
						return;
					}
					
					adapter.setLoading(false);
					adapter.notifyDataSetChanged();
					
					if (pullToRefreshLayout != null) {
						pullToRefreshLayout.setRefreshComplete();
					}
					
					getCoretanReqTask = null;
					
					BDBLog.e(e);
					
					// The toast needs a live activity, which the detach check above ensures.
					Toast.makeText(getActivity(), R.string.wording_global_error, Toast.LENGTH_SHORT).show();
				}
			});
			
		}
	}
}
