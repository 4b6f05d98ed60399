/*
 * Shows a share screen with a title, editable share text, a list of apps that accept plain text,
 * and an ad banner. newInstance stores id, type, title and share text in the arguments.
 * onCreateView finds the views, and onViewCreated fills them, builds the app list through
 * ShareHelper and SharingAppAdapter, and the first time hides the list behind a loading view for
 * five seconds. A tap on a row sends the edited text either to the chosen app or, for the
 * Hashtable entry, through the chat client API. Screen views, shares, empty-text attempts and
 * reaching the list end are recorded through CommonHelper.
 */
package com.dravotor.share;

import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravotor.helper.CommonHelper;
import com.aldadex.adsengine.DAds;
import com.aldadex.adsengine.DAdsView;
import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.v3.common.APIConfigModel;
import com.sec.chaton.clientapi.MessageAPI;
import com.sec.chaton.clientapi.UtilityAPI;

import java.util.Hashtable;
import java.util.List;

public class ShareFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
	/**
	 * Values stored under the "type" argument; any value other than TYPE_SHARE_CORETAN is recorded
	 * as komik.
	 */
	public static final int TYPE_SHARE_KOMIK = 0;
	public static final int TYPE_SHARE_CORETAN = 1;
	
	private TextView titleTextView;
	private EditText shareEditText;
	private ListView sharingAppsListView;
	private SharingAppAdapter sharingAppsAdapter;
	private FrameLayout adViewHolder;
	private View fakeLoadingView;
	
	/**
	 * Set by the delay thread once its wait ends and the fragment is still attached. It lasts as
	 * long as this instance, so later views skip the wait.
	 */
	private boolean fakeLoadingDone;
	/**
	 * True while the list end is in view, so reaching the end records one event until the user
	 * scrolls back.
	 */
	private boolean scrollingReachEnd;
	
	/**
	 * The "share url" key holds the starting share text; onSaveInstanceState reuses the same key
	 * for the edited text.
	 */
	public static final ShareFragment newInstance(String id, int typeShare, String title, String shareUrl) {
		ShareFragment sf = new ShareFragment();
		Bundle b = new Bundle();
		b.putString("id", id);
		b.putInt("type", typeShare);
		b.putString("title", title);
		b.putString("share url", shareUrl);
		sf.setArguments(b);
		
		return sf;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_share, null);
		
		titleTextView = (TextView)view.findViewById(R.id.title_textView);
		shareEditText = (EditText)view.findViewById(R.id.share_editText);
		fakeLoadingView = view.findViewById(R.id.share_view_fake_loading_holder);
		sharingAppsListView = (ListView)view.findViewById(R.id.share_app_listView);
		sharingAppsListView.setOnItemClickListener(this);
		sharingAppsListView.setOnScrollListener(this);
		adViewHolder = (FrameLayout)view.findViewById(R.id.adView_holder);
		
		return view;
	}
	
	/**
	 * The row object decides the route: a ResolveInfo goes to that app through ShareHelper. A
	 * Hashtable whose "config" entry matches goes through the chat client API, or opens the
	 * client's download page when the client is not installed.
	 */
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long itemId) {
		//sharing app
		
		String shareText = shareEditText.getText().toString();
		
		if(shareText != null && shareText.length() > 0) {
			Object object = listView.getAdapter().getItem(position);
			if(object != null) {
				if(object instanceof ResolveInfo) {
					ResolveInfo info = (ResolveInfo)object;
					
					Bundle b = getArguments();
					String strId = b.getString("id");
					int type = b.getInt("type");
					
					String strType = "komik";
					if(type == TYPE_SHARE_CORETAN) strType = "coretan";
					
					CommonHelper.gaHitEvent(getActivity(), "user action", "share " + strType, info.activityInfo.packageName);
					
					ShareHelper.shareToApp(getActivity(), info, shareText);
					
				} else if (object instanceof Hashtable<?, ?>) {
					
					@SuppressWarnings("unchecked")
					Hashtable<String, Object>ht = (Hashtable<String, Object>)object; 
					
					if(ht.get("config") != null && ((String)ht.get("config")).equalsIgnoreCase("chaton api")) {
						if(UtilityAPI.isChatONInstalled(getActivity()) == true) {
							MessageAPI.sendTextMessage(getActivity(), new StringBuffer(" ").append(shareText).toString());
							
						} else {
							UtilityAPI.openChatONDownloadPage(getActivity());
							
						}
					}
				}
			}
		} else {
			// With empty text, nothing is shared; the attempt is recorded and a toast is shown.
			CommonHelper.gaHitEvent(getActivity(), "user experience", "share empty text", "share empty text");
			Toast.makeText(getActivity(), R.string.share_warn_empty_text, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Saves the edited text under the argument's key, and onViewCreated prefers the saved value,
	 * so edits survive recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("share url", shareEditText.getText().toString());
	}

	/**
	 * The end counts as reached when first index plus visible count reaches the total, e.g. 3 + 5
	 * with 8 items. An empty list never counts.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItemIndex, int visibleItemCount,
			int totalItemCount) {
		if(totalItemCount > 0 &&( firstVisibleItemIndex + visibleItemCount) >= totalItemCount) {
			if(scrollingReachEnd == false) {
				scrollingReachEnd = true;
				
				CommonHelper.gaHitEvent(getActivity(), "user experience", "scolling to end", "share fragment");
			}
			
		} else {
			scrollingReachEnd = false;
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	
	/**
	 * Records a screen view named by type and id on every start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		Bundle arg = getArguments();
		
		String komikId = arg.getString("id");
		int type = arg.getInt("type");
		
		String strType = "komik";
		if(type == TYPE_SHARE_CORETAN) strType = "coretan"; 
		
		CommonHelper.gaHitScreen(getActivity(), "ShareFrag "+strType+" "+komikId);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Bundle arg = getArguments();
		
		String title = arg.getString("title");
		String shareUrl = arg.getString("share url");
		
		if(savedInstanceState != null) {
			shareUrl = savedInstanceState.getString("share url");
		}
		
		titleTextView.setText(title);
		shareEditText.setText(shareUrl);
		
		// Once a wait has completed while attached, new views show the list at once.
		if(fakeLoadingDone == true) {
			fakeLoadingView.setVisibility(View.GONE);
			sharingAppsListView.setVisibility(View.VISIBLE);
			
		} else {
			fakeLoadingView.setVisibility(View.VISIBLE);
			sharingAppsListView.setVisibility(View.GONE);
			
			// Waits five seconds off the UI thread, then loads or creates the stored API config
			// before showing the list.
			new Thread() {
				public void run() {
					
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
					
					// Skipped when the fragment has left its activity during the wait. In that
					// case the flag stays false and the next view creation waits again. The
					// activity is read once, as the fragment may leave it at any moment.
					FragmentActivity activity = getActivity();
					if(activity != null) {
						APIConfigModel.Config c = APIConfigModel.Config.load(activity);
						if(c == null) {
							c = new APIConfigModel.Config();
							c.save(activity);
						}
						
						// The view changes are posted because this code runs on the delay thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fakeLoadingView.setVisibility(View.GONE);
								sharingAppsListView.setVisibility(View.VISIBLE);
							}
						});
						
						fakeLoadingDone = true;
					}
				}
			}.start();
		}
		
		APIConfigModel.Config c = APIConfigModel.Config.load(getActivity());
		if(c == null) {
			c = new APIConfigModel.Config();
			c.save(getActivity());
		}
		
		// A new adapter is built on each view creation from the apps that currently accept plain
		// text.
		sharingAppsAdapter = new SharingAppAdapter(getActivity());
		List<ResolveInfo> appList = ShareHelper.getShareApps(getActivity());
		
		Log.d("bdb", "sharing app count : "+appList.size());
		
		sharingAppsAdapter.setList(appList);
		sharingAppsListView.setAdapter(sharingAppsAdapter);
		
		// LOAD ADS VIEW
		DAdsView dAdsView = new DAdsView(getActivity());
		dAdsView.setDAdsListener(new DAdsView.DAdsListener() {
			@Override
			public void onDAdsLoaded(DAdsView dAdsView, DAds dAds) {					
			}
			
			@Override
			public void onDAdsFailed(DAdsView dAdsView, DAds dAds, Exception ex) {					
			}
			
			@Override
			public void onDAdsClicked(DAdsView dAdsView, DAds dAds) {						
			}					
		});
		dAdsView.loadAd("bdb-share-banner");
		
		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				Gravity.CENTER);
		
		// The holder belongs to the freshly inflated layout, so each view creation adds one ad
		// view to a new holder.
		adViewHolder.addView(dAdsView, l);
	}
}
