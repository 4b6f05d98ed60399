/*
 * Lays out a list of Komik items as grid rows of three covers (four when the is_4_column_per_row
 * resource is true), with a sponsored ad row fixed at position 3 and an extra loading row at the
 * end while loading is set. getCount and getView share columnPerRow and AD_INDEX to map list
 * positions onto slices of the komiks vector. Binding a row starts thumbnail downloads, and their
 * callbacks trigger throttled data-set refreshes. Cover clicks are forwarded to an optional
 * OnKomikSelectedListener.
 */
package com.dravotor.home;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.dravotor.data.Komik;
import com.dravotor.storage.KomikStorage;
import com.dravotor.view.CoverKomikRowView;
import com.dravotor.view.CoverKomikView;
import com.aldadex.adsengine.DAds;
import com.aldadex.adsengine.DAdsView;
import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.v3.common.APIConfigModel;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class HomeAdapter extends BaseAdapter implements Komik.ThumbnailLoaderCallback, CoverKomikView.OnKomikClickedListener {
	private static final int VIEW_TYPE_COVER_ROW = 0, VIEW_TYPE_LOADING = 1;
    private static final int[] VIEW_TYPES = new int[]{VIEW_TYPE_COVER_ROW, VIEW_TYPE_LOADING};
	private static final int updateDataTimingLimit = 1000;
	/**
	 * Refresh throttle states used by thumbnailReceived: VOID refreshes at once, STARTED schedules
	 * one delayed refresh, and PENDING ignores callbacks until that refresh runs.
	 */
	private static final int VOID = 0, PENDING = 1, STARTED = 2;
	private static final int AD_INDEX = 3;
	private Vector<Komik> komiks;
	private Context context;
	private OnKomikSelectedListener onKomikSelectedListener;
	private DAdsView dAdsView;
	private FrameLayout adsHolder;
	
	private int status = VOID;
	
	private int columnPerRow = 3;
	private boolean loading;

	public HomeAdapter(Context context) {
		super();
		this.context = context;
	}
	
	public void addKomik(Komik komik){
		if(komiks == null) komiks = new Vector<Komik>();
		komiks.addElement(komik);
	}
	public void addKomiks(List<Komik> items){
		if(komiks == null) komiks = new Vector<Komik>();
		komiks.addAll(items);
	}
	public String getBottomKomikId(){
		return komiks == null || komiks.isEmpty() ? null : komiks.lastElement().getId();
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// Re-read on every count, and never reset back to 3, so getView always uses the value from
		// the latest count.
		if(getContext().getResources().getBoolean(R.bool.is_4_column_per_row)){
			columnPerRow = 4;
		}
		
		if(komiks == null) return 0;
		// Example: 7 komiks at 3 per row give 7/3 = 2 full rows plus 1 partial row plus the ad
		// row, so 4 positions, or 5 while loading. A non-null but empty vector still counts the ad
		// row.
		int counter = komiks.size() / columnPerRow + (komiks.size() % columnPerRow > 0 ? 1 : 0) + 1 /*sponsored ads*/;
		return isLoading() ? counter + 1 : counter;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Checked before the ad position, so the final row is the loading row whenever loading is
		// set.
		if(isLoading() && position == getCount()-1) return VIEW_TYPES[VIEW_TYPE_LOADING];
		// -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, which keeps the ad row out of view recycling.
		// That way the cached adsHolder is never handed back as a convertView.
		if(position == AD_INDEX) return -1;
		
		return VIEW_TYPES[VIEW_TYPE_COVER_ROW];
	}

	/**
	 * @return the onKomikSelectedListener
	 */
	public OnKomikSelectedListener getOnKomikSelectedListener() {
		return onKomikSelectedListener;
	}

	/**
	 * @param onKomikSelectedListener the onKomikSelectedListener to set
	 */
	public void setOnKomikSelectedListener(OnKomikSelectedListener onKomikSelectedListener) {
		this.onKomikSelectedListener = onKomikSelectedListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if(isLoading() && position == getCount()-1){
			view = convertView == null ? View.inflate(getContext(), R.layout.view_viewer_loading, null) : convertView;
		} else{
			if(komiks == null || komiks.size() < 1){
				view = new ViewStub(getContext());
			} else {
				if(position == AD_INDEX){
					// The ad view is built and loaded once, then reused on later binds. Only
					// reloadFromDatabase clears it.
					if(dAdsView == null){
						dAdsView = new DAdsView(getContext());
						dAdsView.setDAdsListener(new DAdsView.DAdsListener() {
							@Override
							public void onDAdsLoaded(DAdsView dAdsView, DAds ads) {
								
							}
							@Override
							public void onDAdsFailed(DAdsView dAdsView, DAds ads, Exception ex) {
								
							}
							
							@Override
							public void onDAdsClicked(DAdsView dAdsView, DAds ads) {
								
							}
						});
						dAdsView.loadAd("bdb-home-banner");
						
	            		FrameLayout.LayoutParams dAdsViewLayoutParams = new FrameLayout.LayoutParams(
	            				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
						
						adsHolder = new FrameLayout(getContext());
						adsHolder.addView(dAdsView, dAdsViewLayoutParams);
					}
					view = adsHolder != null ? adsHolder : new ViewStub(getContext());
					
				} else {
					// Rows after the ad slot shift back by one. Example: position 5 becomes row 4,
					// which is komiks 12..14 with 3 columns.
					int realPosition = position > AD_INDEX ? position - 1 : position;
					int i = realPosition * columnPerRow;
					final Komik[] temp = new Komik[columnPerRow];
					int j = 0;
					// Stops at the end of the vector, so the last row can leave trailing slots
					// null.
					for(; i < komiks.size() && j < columnPerRow; i++) {
						temp[j++] = komiks.elementAt(i);
					}
					final CoverKomikRowView coverKomikRowView;
					// A recycled row keeps the click listener that was set on it when it was
					// inflated.
					if(convertView != null && convertView instanceof CoverKomikRowView){
						view = coverKomikRowView = (CoverKomikRowView) convertView;
					}else{
						view = coverKomikRowView = (CoverKomikRowView) View.inflate(getContext(), R.layout.view_cover_komik_row, null);
						coverKomikRowView.setOnKomikClickedListener(this);
					}
					for(i = 0; i < columnPerRow; i++){
						if(temp[i] != null){
							// Skips covers that already have a thumbnail or whose download failed,
							// so failed downloads are not restarted on every bind. Completion
							// reports back through thumbnailReceived.
							if(temp[i].getThumbnail() == null && !temp[i].isDownloadThumbnailError()){
								temp[i].setThumbnailLoaderCallback(this);
								temp[i].fetchThumbnail2(getContext(), coverKomikRowView.getThumbnailWidthPixel());
							}
						}
						// Called for null slots too, so every slot of a reused row is reassigned.
						coverKomikRowView.setKomik(i, temp[i]);
					}
				}
			}
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES.length;
	}

	public void insertKomik(Komik kom, int insertToPosition) {
		if(komiks == null) komiks = new Vector<Komik>();
		// Vector index rules apply here: a position outside 0..size throws.
		komiks.insertElementAt(kom, insertToPosition);
	}
	public void insertKomiks(List<Komik> items, int insertToPosition) {
		if(komiks == null) komiks = new Vector<Komik>();
		komiks.addAll(insertToPosition, items);
	}
	
	/**
	 * @return the loading
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * @param loading the loading to set
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
	}
	
	@Override
	public void onKomikClicked(Komik komik) {
		if(getOnKomikSelectedListener() != null) getOnKomikSelectedListener().komikSelected(komik);
	}
	
	public interface OnKomikSelectedListener{
		void komikSelected(Komik komik);
	}

	/**
	 * Sets komiks to null first, so the adapter is empty when storage returns no komiks. It also
	 * saves a default config if none exists and drops the cached ad so the next bind builds a new
	 * one. It does not call notifyDataSetChanged.
	 */
	public void reloadFromDatabase(){
		komiks = null;
		KomikStorage storage = KomikStorage.beginTransaction(getContext());
		if(storage.getKomiks() != null) komiks = new Vector<Komik>(storage.getKomiks());
		APIConfigModel.Config savedConfig = APIConfigModel.Config.load(getContext());
		if(savedConfig == null){
			APIConfigModel.Config config = new APIConfigModel.Config();
			config.save(getContext());
		}
		
		dAdsView = null;
		adsHolder = null;
	}
	
	@Override
	public void thumbnailReceived() {
		// Example: the first callback refreshes at once. The second schedules a refresh 1000 ms
		// later. Any callbacks in between are ignored until the timer resets the status to VOID.
		if(status == VOID){
			status = STARTED;
			notifyDataSetChanged();
		} else if(status == STARTED){
			status = PENDING;
			final Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					status = VOID;
					// The timer runs on its own thread, so the refresh is posted to the UI thread.
					// Without an Activity context the status is still reset, but no refresh
					// happens.
					Context currentContext = getContext();
					if(currentContext instanceof Activity){
						((Activity) currentContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								notifyDataSetChanged();
							}
						});
					}
				}
			};
			timer.schedule(timerTask, updateDataTimingLimit);
		}
	}
}
