/*
 * Feeds a list view with Coretan rows, one ad row and, while loading, a trailing loading row.
 * getCount, getItem, getItemViewType and getView share one layout. With at least two coretans the
 * ad sits at position AD_INDEX and later coretans shift down by one. Otherwise the ad sits just
 * before the loading row, or last. getView builds each row, starts image downloads and registers
 * the adapter as the image callback, so imageLoaded can redraw the list when a bitmap arrives. The
 * cleanUp methods release Coretan data for rows outside a visible range.
 */
package com.dravotor.coretan;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dravotor.data.BDBImage;
import com.dravotor.data.Coretan;
import com.dravotor.dev.BDBLog;
import com.aldadex.adsengine.DAds;
import com.aldadex.adsengine.DAdsView;
import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.v3.common.APIConfigModel;

import java.util.Collection;
import java.util.Vector;

public class CoretanAdapter extends BaseAdapter implements BDBImage.Callback {
    private static final int VIEW_TYPE_LOADING = 0;
    private static final int VIEW_TYPE_CORETAN = 1;
    private static final int VIEW_TYPE_AD = 2;
    /**
     * Adapter position of the ad in the long layout; rows after it read coretans at position - 1,
     * so every other coretan is one row lower than its index.
     */
    private static final int AD_INDEX = 2;
    /**
     * Each entry equals its own index, so VIEW_TYPES[VIEW_TYPE_AD] is just VIEW_TYPE_AD and
     * getViewTypeCount reports three types.
     */
    private static final int[] VIEW_TYPES = new int[] {
        VIEW_TYPE_LOADING,
        VIEW_TYPE_CORETAN,
        VIEW_TYPE_AD,
    };

    private Context context;
    private Vector<Coretan> coretans;
    /**
     * Adds one row at the end while true; setLoading changes it without refreshing the view.
     */
    private boolean isLoading;
    private Callback callback;
    /**
     * One ad view and its holder are created lazily by getView and reused for every ad row.
     */
    private DAdsView dAdsView;
    private FrameLayout adsHolder;

    public CoretanAdapter(Context context) {
        this.context = context;
        // When no stored Config is found, a freshly constructed one is saved.
        APIConfigModel.Config conf = APIConfigModel.Config.load(this.context);
        if(conf == null) {
            new APIConfigModel.Config().save(this.context);
        }

        this.dAdsView = null;
        this.adsHolder = null;
    }

    /**
     * The vector is created on first add. No add or insert method calls notifyDataSetChanged, so
     * the caller must do so after changing data.
     */
    public void addCoretan(Coretan coretan) {
        if (coretans == null) {
            coretans = new Vector<Coretan>();
        }

        coretans.addElement(coretan);
    }

    public void addCoretans(Collection<Coretan> coretan) {
        if (coretans == null) {
            coretans = new Vector<Coretan>();
        }

        coretans.addAll(coretan);
    }

    /**
     * Releases every Coretan but leaves it in the list.
     */
    public void cleanUp() {
        if (coretans != null && !coretans.isEmpty()) {
            for (Coretan item : coretans) {
                item.release();
            }
        }
    }

    /**
     * Releases Coretan data for rows outside [firstVisibleIndex, firstVisibleIndex +
     * visibleItemCount). Positions go through getItem, so the ad and loading placeholders fail the
     * instanceof test and are skipped.
     */
    public void cleanUp(int firstVisibleIndex, int visibleItemCount) {
        if (firstVisibleIndex > 0) {
            BDBLog.d("releasing top item");
            // The loop starts at 1, so the row at position 0 is never released here, even when
            // scrolled off.
            for (int i = 1; i < firstVisibleIndex; i++) {
                Object item = getItem(i);
                if (item instanceof Coretan) {
                    BDBLog.d("release item at index " + i);
                    ((Coretan)item).release();
                }
            }
        }

        if (getCount() > firstVisibleIndex + visibleItemCount) {
            BDBLog.d("releasing bottom item");
            // Example: five coretans while loading give 7 rows, and first 1 with count 3 visits
            // positions 4 to 6. Positions 4 and 5 release coretans 3 and 4, while the loading row
            // at 6 is skipped.
            for (int i = firstVisibleIndex + visibleItemCount; i < getCount(); i++) {
                Object item = getItem(i);
                if (item instanceof Coretan) {
                    BDBLog.d("release item at index " + i);
                    ((Coretan)item).release();
                }
            }
        }
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        // Counts the loading row, each coretan and always one ad row, so an empty, non-loading
        // adapter still has one row, the ad.
        int count = 0;
        if (isLoading) {
            count++;
        }

        if (coretans != null) {
            count += coretans.size();
        }

        //add 1 for the ad
        count++;

        return count;
    }

    @Override
    public Object getItem(int position) {
        // With at most two rows besides the loading row, the ad cannot sit at AD_INDEX, so it is
        // placed just before the loading row, or last when not loading.
        if((isLoading ? getCount() - 1 : getCount()) <= 2) {
            // Example: one coretan while loading gives 3 rows: coretan 0 at position 0, the ad at
            // 1 and loading at 2.
            if(isLoading) {
                if (position >= getCount() - 1) {
                    // Placeholders are new objects on every call, identified only by toString.
                    return new Object() {
                        public String toString() {
                            return "loading";
                        }
                    };
                }else if (position == getCount() - 2){
                    return new Object() {
                        public String toString() {
                            return "ad";
                        }
                    };
                }else{
                    return coretans.elementAt(position);
                }
            }else{
                if (position == getCount() - 1){
                    return new Object() {
                        public String toString() {
                            return "ad";
                        }
                    };
                }
            }
        }else{
            // Example: five coretans while loading give 7 rows: positions 0 and 1 are coretans 0
            // and 1, 2 is the ad, 3 to 5 are coretans 2 to 4, and 6 is loading.
            if (isLoading) {
                if (position >= getCount() - 1) {
                    return new Object() {
                        public String toString() {
                            return "loading";
                        }
                    };
                }
            }

            if(position == AD_INDEX ){
                return new Object() {
                    public String toString() {
                        return "ad";
                    }
                };
            }
            else if (coretans != null && position < AD_INDEX) {
                return coretans.elementAt(position);
            }
            else if (coretans != null) {
                // Positions after the ad are shifted by one, as in getView.
                return coretans.elementAt(position - 1);
            }
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Same layout split as getItem. The results are read from VIEW_TYPES, so for positions in
        // range they are 0, 1 or 2.
        if((isLoading ? getCount() - 1 : getCount()) <= 2){
            if(isLoading){
                if (position >= getCount() - 1) {
                    return VIEW_TYPES[VIEW_TYPE_LOADING];
                }else if(position == getCount() - 2){
                    return VIEW_TYPES[VIEW_TYPE_AD];
                }else if(position < getCount() - 2){
                    return VIEW_TYPES[VIEW_TYPE_CORETAN];
                }
            }else{
                if (position == getCount() - 1){
                    return VIEW_TYPES[VIEW_TYPE_AD];
                }else{
                    return VIEW_TYPES[VIEW_TYPE_CORETAN];
                }
            }
            return -1;
        }
        else
        {
            // The ad is tested before loading here, the reverse of getItem. With at least two
            // coretans the loading row is at position 3 or later, so both agree.
            if (position == AD_INDEX) {
                return VIEW_TYPES[VIEW_TYPE_AD];
            } else if (isLoading && position >= getCount() - 1) {
                return VIEW_TYPES[VIEW_TYPE_LOADING];
            } else {
                return VIEW_TYPES[VIEW_TYPE_CORETAN];
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View output;

        if(getItemViewType(position) == VIEW_TYPE_AD) {
            // Built once; every later ad row gets the same holder and convertView is ignored for
            // ads.
            if(dAdsView == null) {
                dAdsView = new DAdsView(context);
                dAdsView.setDAdsListener(new DAdsView.DAdsListener() {
                    @Override
                    public void onDAdsLoaded(DAdsView adsView, DAds ads) {

                    }

                    @Override
                    public void onDAdsClicked(DAdsView adsView, DAds ads) {

                    }

                    @Override
                    public void onDAdsFailed(DAdsView adsView, DAds ads, Exception e) {

                    }
                });

                // Requested only when the ad view is first built. The listener above ignores load,
                // click and failure events.
                dAdsView.loadAd("bdb-home-banner");

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
                this.adsHolder = new FrameLayout(context);
                adsHolder.addView(dAdsView,params);
            }

            output = adsHolder;

            if(output == null){
                output = new ViewStub(context);
            }
        }else if(getItemViewType(position) == VIEW_TYPE_CORETAN) {
            if(convertView == null) {
                convertView = View.inflate(this.context, R.layout.view_coretan_list_item, null);
            }

            // Turns the adapter position into a coretans index. In the short layout coretan rows
            // lie below AD_INDEX, so nothing shifts there.
            if(position > AD_INDEX){
                position -= 1;
            }
            Coretan coretan = coretans.elementAt(position);

            ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
            ImageButton iButton = (ImageButton)convertView.findViewById(R.id.share_button);
            ProgressBar loadingView = (ProgressBar)convertView.findViewById(R.id.loading_view);

            // The listener captures the coretans index, not the adapter position, and whatever
            // callback is set at bind time.
            iButton.setOnClickListener(new CoretanShareItemOnClickListener(this.getCallback(),coretan,position));

            // Cleared first so a recycled row does not keep showing the previous item's bitmap.
            imageView.setImageBitmap(null);
            if (coretan != null && coretan.getImage() != null) {
                BDBImage image = coretan.getImage();
                image.setCallback(this);

                // A download starts only when there is no bitmap and none is running or has
                // failed. Otherwise the current bitmap is shown, even a null one after a failure.
                if (image.getOriginalImage() == null
                && !image.isLoadingImage()
                && !image.isFailedDownloadImage()) {
                    image.fetchImage(context);
                } else {
                    imageView.setImageBitmap(image.getOriginalImage());
                }

                // Read after fetchImage, so the spinner follows whatever state that call left the
                // image in.
                if (image.isLoadingImage()) {
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
            }

            output = convertView;
        } else if (getItemViewType(position) == VIEW_TYPE_LOADING) {
            if(convertView == null) {
                convertView = View.inflate(this.context, R.layout.view_viewer_loading, null);
            }

            output = convertView;
        } else {
            // Fallback for any other type value: an empty ViewStub keeps the row blank.
            if (convertView == null) {
                convertView = new ViewStub(context);
            }

            output = convertView;
        }

        return output;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES.length;
    }

    @Override
    public void imageLoaded(BDBImage model, Bitmap image) {
        // Redraws the whole list, so the requesting row's next getView finds the bitmap and shows
        // it.
        notifyDataSetChanged();
    }

    public void insertCoretan(int location, Coretan coretan) {
        if (coretans == null) {
            coretans = new Vector<Coretan>();
        }

        // location indexes the coretans vector, not adapter positions, so ad and loading rows are
        // not counted. Vector.add throws when location is negative or exceeds the size.
        coretans.add(location, coretan);
    }

    public void insertCoretans(int location, Collection<Coretan> coretan) {
        if (coretans == null) {
            coretans = new Vector<Coretan>();
        }

        coretans.addAll(location, coretan);
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public static interface Callback {
        public void onShareButtonClicked(Coretan coretan, int index);
    }

    /**
     * Holds the coretan, index and callback fixed at bind time. A null callback makes the click do
     * nothing.
     */
    private static class CoretanShareItemOnClickListener implements View.OnClickListener {
        private Coretan coretan;
        private int index;
        private CoretanAdapter.Callback callback;

        CoretanShareItemOnClickListener(CoretanAdapter.Callback callback, Coretan coretan, int index) {
            this.callback = callback;
            this.coretan = coretan;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (callback!=null) this.callback.onShareButtonClicked(coretan, index);
        }
    }
}
