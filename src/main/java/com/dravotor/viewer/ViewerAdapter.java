/*
 * Feeds a vertical list that shows one comic's page images, followed by five fixed rows: a loading
 * or error row, a share row, a previous/next navigation row, a related-comics strip and an ad
 * banner. reloadFromDatabase builds a [current, previous, next] array, reading the current comic
 * from local storage or, failing that, from the server. setReloadResult turns that array into the
 * page array and neighbour fields that getCount, getItemViewType and getView read. Image and
 * thumbnail arrival callbacks refresh the list through one shared status field, and user actions
 * are passed out through ViewerAdapterCallback.
 */
package com.dravotor.viewer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravotor.data.Komik;
import com.dravotor.data.KomikPages;
import com.dravotor.dev.BDBLog;
import com.dravotor.model.GetKomikRequest;
import com.dravotor.storage.KomikStorage;
import com.dravotor.view.CoverKomikView;
import com.aldadex.adsengine.DAds;
import com.aldadex.adsengine.DAdsView;
import com.aldadex.app.dravotor.R;
import com.aldadex.http.DHTTPConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is its own listener for page-image arrival, related-thumbnail arrival and clicks on
 * the share row, so every such event comes back into the shared refresh logic below.
 */
public class ViewerAdapter extends BaseAdapter implements KomikPages.ImageLoaderCallback, View.OnClickListener, Komik.ThumbnailLoaderCallback {

    /**
     * Passed to updateFetchRelated by the owner; getView's related row uses the value to choose
     * between spinner, cover strip and error-with-refresh.
     */
    static final int FETCH_RELATED_STARTED = 0;
    static final int FETCH_RELATED_SUCCESS = 1;
    static final int FETCH_RELATED_FAILED = 2;

    /**
     * Refresh throttle states shared by imageReceived and thumbnailReceived: VOID refreshes at
     * once, STARTED schedules a delayed refresh, and PENDING ignores callbacks until that refresh
     * runs.
     */
    private static final int VOID = 0;
    private static final int PENDING = 1;
    private static final int STARTED = 2;
    private static final int VIEW_TYPE_LOADING = 0;
    private static final int VIEW_TYPE_PAGE = 1;
    private static final int VIEW_TYPE_SHARE = 2;
    private static final int VIEW_TYPE_RELATED = 3;
    private static final int VIEW_TYPE_NAVIGATION = 4;

    /**
     * Each entry equals its own index, so VIEW_TYPES[x] is simply x, and the length of 5 is what
     * getViewTypeCount reports.
     */
    private static final int[] VIEW_TYPES = new int[] { VIEW_TYPE_LOADING, VIEW_TYPE_PAGE, VIEW_TYPE_SHARE, VIEW_TYPE_RELATED, VIEW_TYPE_NAVIGATION };

    /**
     * Delay in milliseconds before the batched refresh scheduled by the image and thumbnail
     * callbacks.
     */
    private static final int updateDataTimingLimit = 2000;

    private Context context;
    private String komikId;
    private KomikPages[] pages;
    private Komik prevKomik;
    private Komik nextKomik;
    private ArrayList<Komik> relatedKomiks;
    private int status = VOID;
    /**
     * Number of related covers that fit across the content width; the constructor switches it to 4
     * from a resource flag.
     */
    private int columnPerRow = 3;
    /**
     * Holds the share row from its last bind, so onClick can recognise it by identity.
     */
    private View shareView;

    /**
     * Starts as STARTED, so the related row shows its spinner until updateFetchRelated reports a
     * result.
     */
    private int fetchRelatedStatus = FETCH_RELATED_STARTED;

    /**
     * Returns {current, previous, next}, or null when the current comic is neither stored nor
     * readable from a successful server answer. Previous and next may be null. The server path
     * waits on the response, so callers that run on the UI thread block for the whole request.
     */
    public Komik[] reloadFromDatabase()
    {
        KomikStorage storage = KomikStorage.beginTransaction(getContext());
        Komik currentKomik = storage.findKomikById(komikId);
        if(currentKomik == null)
        {
            BDBLog.d("komik with id " + komikId + " not exist in database. fetch to server ...");
            // The context must be an Activity here, or this cast throws.
            GetKomikRequest req = new GetKomikRequest((Activity) getContext(), Arrays.asList(komikId));
            DHTTPConnection conn = new DHTTPConnection();
            BDBLog.d("wait for response ...");
            // Synchronous call that returns the HTTP status code; only 2xx counts as success, and
            // any other code returns null straight away.
            int httpResponse = conn.connectSync(req);
            BDBLog.d("got response " + httpResponse);

            if(httpResponse >= 200 && httpResponse < 300)
            {
                String json = new String(conn.getResultData());
                BDBLog.d(json);

                JSONObject obj = null;
                try {
                    obj = new JSONObject(json);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }

                if(obj != null)
                {
                    JSONObject objData = null;
                    try
                    {
                    // Only an answer whose "status" is 1 and that carries a "data" object is read;
                    // any other answer leaves objData null and falls through to the null check
                    // below.
                    if(!obj.isNull("status") && obj.getInt("status") == 1 && !obj.isNull("data"))
                    {
                        objData = obj.getJSONObject("data");
                    }
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                    if(objData != null && !objData.isNull("komik"))
                    {
                        JSONArray array = null;
                        try {
                            array = objData.getJSONArray("komik");
                        }
                        catch(JSONException e )
                        {
                            e.printStackTrace();
                        }
                        if(array != null && array.length() > 0)
                        {
                            // The loop stops at the first element that parses without exception; a
                            // JSONException on one element moves on to the next.
                            for(int i = 0; i < array.length(); i++)
                            {
                                try
                                {
                                    JSONObject oKomik = array.getJSONObject(i);
                                    currentKomik = new Komik();
                                    currentKomik.parse(oKomik);
                                    break;
                                }
                                catch(JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            else // failed
            {
                BDBLog.e("fetch komik from server failed with http response = " + httpResponse);
                BDBLog.e("error message = " + conn.getError().getLocalizedMessage());
                return null;
            }
            // An answer without a readable komik fails the same way.
            if(currentKomik == null)
                return null;
        }
        // Wall-clock milliseconds, stamped each time a current comic has been found.
        viewerStarted = System.currentTimeMillis();
        Komik[] komiks = new Komik[3];

        komiks[0] = currentKomik;
        // The neighbours are looked up in storage by komikId even when the current comic came from
        // the server, so either one may be null.
        komiks[1] = storage.findPrevKomikById(komikId);
        komiks[2] = storage.findNextKomikById(komikId);

        return komiks;
    }

    public void resetViewer()
    {
        // With pages null, getCount drops to the five fixed rows and the loading row shows the
        // comic-load error until setReloadResult supplies new pages.
        pages = null;
        prevKomik = null;
        nextKomik = null;
    }

    public void setKomikId(String id)
    {
        this.komikId = id;
    }

    public void setRelatedKomiks(ArrayList<Komik> komiks)
    {
        relatedKomiks = komiks;
    }

    public ViewerAdapter(Context context, String komikId, String volume, String subtitle)
    {
        this.context = context;
        this.komikId = komikId;
        // The resource flag picks 4 columns, which makes each related cover narrower.
        if(getContext().getResources().getBoolean(R.bool.is_4_column_per_row))
        {
            columnPerRow = 4;
        }
    }

    public ViewerAdapterCallback getCallback() {
        return callback;
    }

    public void setCallback(ViewerAdapterCallback callback) {
        this.callback = callback;
    }

    private ViewerAdapterCallback callback;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Pages come first, then five fixed rows. For example, 10 pages give 15 rows: 0–9 pages,
        // 10 loading, 11 share, 12 navigation, 13 related and 14 ad. With no pages the count is 5,
        // starting at the loading row.
        int count = 0;

        // for pages
        if(pages != null && pages.length > 0)
        {
            count = pages.length;
        }

        // for loading views
        count++;

        // for share
        count++;

        // for navigation
        count++;

        // for related komiks
        count++;

        // for advertises
        count++;

        return count;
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
        // Walks the rows in the same order as getView; a change to the row order has to be made in
        // getCount, here and in getView together.
        int count = 0;

        // for pages
        if(pages != null && pages.length > 0)
        {
            count = pages.length;
            if(position < count)
                return VIEW_TYPES[VIEW_TYPE_PAGE];
        }

        // for loading views
        if(position == count)
            return VIEW_TYPES[VIEW_TYPE_LOADING];
        count++;

        // for share
        if(position == count)
            return VIEW_TYPES[VIEW_TYPE_SHARE];
        count++;

        // for navigation
        if(position == count)
            return VIEW_TYPES[VIEW_TYPE_NAVIGATION];
        count++;

        // for related komiks
        if(position == count)
            return VIEW_TYPES[VIEW_TYPE_RELATED];

        // The ad row falls through to -1, which Android's AdapterView treats as a type it never
        // recycles, so getView is never handed a reused view for it.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int count = 0;

        if(pages != null && pages.length > 0)
        {
            count = pages.length;
            if (position < count) {
                final int index = position;
                final KomikPages page = pages[index];

                View returnedConvertView = convertView;
                ImageView imageView = null;

                // The image callback is attached to every page shown, on a reused view as well.
                page.setImageLoaderCallback(this);
                // A null convertView, or one of another layout (handled just below), gets a fresh
                // page layout inflated.
                if(returnedConvertView == null)
                {
                    returnedConvertView = View.inflate(getContext(), R.layout.view_viewer_page, null);
                }

                imageView = (ImageView) returnedConvertView.findViewById(R.id.viewer_imageView);

                if(imageView == null) // convertView not viewer_page !!!
                {
                    // re create the view!
                    returnedConvertView = View.inflate(getContext(), R.layout.view_viewer_page, null);
                    imageView = (ImageView) returnedConvertView.findViewById(R.id.viewer_imageView);
                }

                // dummy OnClickListener
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                if(page != null)
                {
                    // A page with no image and no recorded error starts a fetch and shows an empty
                    // image; when the image arrives, imageReceived triggers the rebind that fills
                    // it.
                    if(page.getImage() == null && !page.isDownloadImageError())
                    {
                        // update image to loading state
                        imageView.setImageBitmap(null);
                        page.fetchImage(getContext());
                    }
                    else
                    {
                        // cek apakah allow dislpay image
                        if(allowShowImage(index))
                        {
                            imageView.setImageBitmap(page.getImage());
                            imageView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            imageView.setImageBitmap(null);
                            imageView.setVisibility(View.GONE);
                        }
                    }
                }
                else
                {
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);
                }

                return returnedConvertView;
            }
        }

        if(position == count) // loading view
        {
            View loadingView = null;

            // With pages present, this row shows a spinner while any page is downloading, then
            // shows nothing or an error row depending on whether a page failed. With no pages, the
            // comic itself failed to load.
            if(pages != null && pages.length > 0) {
                if (isAllImagesDownloaded()) {
                    boolean error = false;
                    for (KomikPages p : pages) {
                        if (p.isDownloadImageError()) {
                            error = true;
                            break;
                        }
                    }
                    if (!error) {
                        // An empty ViewStub acts as a zero-size placeholder once all pages loaded
                        // without error.
                        loadingView = new ViewStub(getContext());
                    } else {
                        // show feedback error downloading images
                        loadingView = View.inflate(getContext(), R.layout.view_viewer_error, null);
                        Button refreshBtn = (Button) loadingView.findViewById(R.id.refresh_button);
                        refreshBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the pages whose download failed are fetched again; the
                                // refresh then rebinds, turning this row back into the spinner
                                // while they download.
                                for (KomikPages p : pages) {
                                    if (p.isDownloadImageError()) {
                                        p.fetchImage(getContext());
                                    }
                                }
                                notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    loadingView = View.inflate(getContext(), R.layout.view_viewer_loading, null);
                }
            }
            else
            {
                // show feedback error downloading komik
                loadingView = View.inflate(getContext(), R.layout.view_viewer_error, null);
                Button refreshBtn = (Button) loadingView.findViewById(R.id.refresh_button);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getCallback() != null)
                        {
                            getCallback().refreshKomikClicked();
                        }
                    }
                });
            }
            return loadingView;
        }
        else if(position == count + 1) // share view
        {
            if(convertView == null)
            {
                convertView = View.inflate(getContext(), R.layout.view_viewer_share, null);
            }
            TextView label = (TextView) convertView.findViewById(R.id.title_textView);
            label.setText(R.string.share_label_title);
            // The last bound share row is kept so onClick can compare against it; the adapter
            // itself is the click listener.
            shareView = convertView;

            shareView.setOnClickListener(this);
            return convertView;
        }
        else if(position == count + 2) // navigation button
        {
            if(convertView == null)
            {
                convertView = View.inflate(getContext(), R.layout.view_viewer_navigation, null);
            }
            View prev = convertView.findViewById(R.id.button_prev);
            View next = convertView.findViewById(R.id.button_next);
            // The listeners read prevKomik and nextKomik when clicked, not when bound, and pass
            // the id, volume and subtitle under the keys "komik id", "volume" and "subtitle".
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getCallback() != null)
                    {
                        Bundle temp = new Bundle();
                        temp.putString("komik id", prevKomik.getId());
                        temp.putString("volume", prevKomik.getVolume());
                        temp.putString("subtitle", prevKomik.getSubtitle());
                        getCallback().prevDidClicked(temp);
                    }
                }
            });
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getCallback() != null)
                    {
                        Bundle temp = new Bundle();
                        temp.putString("komik id", nextKomik.getId());
                        temp.putString("volume", nextKomik.getVolume());
                        temp.putString("subtitle", nextKomik.getSubtitle());
                        getCallback().nextDidClicked(temp);
                    }
                }
            });
            // A missing neighbour hides its button; that also keeps its listener, which reads the
            // neighbour without a null check, from being reached.
            if(prevKomik != null) prev.setVisibility(View.VISIBLE);
            else prev.setVisibility(View.GONE);
            if(nextKomik != null) next.setVisibility(View.VISIBLE);
            else next.setVisibility(View.GONE);

            return convertView;
        }
        else if(position == count + 3) // related komiks
        {
            if(convertView == null)
            {
                convertView = View.inflate(getContext(), R.layout.view_viewer_related, null);
            }

            ProgressBar loadingView = (ProgressBar) convertView.findViewById(R.id.loading_view);
            HorizontalScrollView scrollView = (HorizontalScrollView) convertView.findViewById(R.id.komik_manager_scrollView);
            LinearLayout contentManager = (LinearLayout) convertView.findViewById(R.id.komik_manager_linearLayout);
            TextView errorView = (TextView) convertView.findViewById(R.id.error_textView);
            Button refreshButton = (Button) convertView.findViewById(R.id.refresh_button);

            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getCallback() != null)
                    {
                        getCallback().refreshRelatedClicked();
                    }
                }
            });

            // update komik manager based on current FetchRelatedKomiks status
            switch(fetchRelatedStatus)
            {
                case FETCH_RELATED_STARTED:
                    loadingView.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                    contentManager.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                    break;

                case FETCH_RELATED_SUCCESS:
                    loadingView.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    contentManager.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                    break;

                case FETCH_RELATED_FAILED:
                    loadingView.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);
                    contentManager.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }

            // remove previous cover views
            contentManager.removeAllViews();

            // add related komik views
            if(relatedKomiks != null && !relatedKomiks.isEmpty())
            {
                // Each cover width is min(screen width, max content width) minus six paddings,
                // divided by the column count. For example, with a 1080 px screen, a 1200 px
                // maximum, 16 px padding and 3 columns: 1080 − 96 = 984, and 984 / 3 = 328 px.
                int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.max_content_width);
                int contentWidth = getContext().getResources().getDisplayMetrics().widthPixels;
                if(contentWidth > maxWidth) contentWidth = maxWidth;
                int padding = getContext().getResources().getDimensionPixelSize(R.dimen.padding) * 6;
                contentWidth = contentWidth - padding;
                final int width = contentWidth / columnPerRow;
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                p.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.padding);
                for(final Komik k : relatedKomiks)
                {
                    CoverKomikView cView = (CoverKomikView) View.inflate(getContext(), R.layout.view_cover_komik, null);
                    contentManager.addView(cView, p);
                    // A thumbnail is requested at the cover width only when there is none and no
                    // earlier error; its arrival comes back through thumbnailReceived.
                    if(k.getThumbnail() == null && !k.isDownloadThumbnailError()) {

                        // update thumbnail image
                        k.setThumbnailLoaderCallback(this);
                        k.fetchThumbnail2(getContext(), width);
                    }
                    cView.setKomik(k);
                    cView.setOnKomikClickedListener(new CoverKomikView.OnKomikClickedListener() {
                        @Override
                        public void onKomikClicked(Komik komik) {
                            if(getCallback() != null)
                                getCallback().relatedEpisodeClicked(komik);
                        }
                    });
                }
            }
            return convertView;
        }
        else if(position == getCount() - 1)
        {
            // The banner and its holder are created once and the same holder is returned on every
            // later bind of this row.
            if(dAdsView == null)
            {
                dAdsView = new DAdsView(getContext());
                dAdsView.setDAdsListener(new DAdsView.DAdsListener() {
                    @Override
                    public void onDAdsLoaded(DAdsView dAdsView, DAds dAds) {

                    }

                    @Override
                    public void onDAdsFailed(DAdsView dAdsView, DAds dAds, Exception e) {

                    }

                    @Override
                    public void onDAdsClicked(DAdsView dAdsView, DAds dAds) {

                    }
                });
                dAdsView.loadAd("bdb-viewer-banner");

                FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                adsHolder = new FrameLayout(getContext());
                adsHolder.addView(dAdsView, l);
            }

            return (adsHolder != null) ? adsHolder : new ViewStub(getContext());
        }
        // Reached only for a position past getCount() − 1.
        return new ViewStub(getContext());
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES.length;
    }

    @Override
    public void imageReceived() {
        // Collapses bursts of arrivals into few refreshes. For example, an image at 0 s refreshes
        // at once (VOID to STARTED); one at 0.5 s sets PENDING and schedules a refresh for 2.5 s;
        // one at 1 s is ignored; at 2.5 s the status is VOID again, so the next arrival refreshes
        // immediately.
        if(status == VOID)
        {
            status = STARTED;
            notifyDataSetChanged();
        }
        else if ( status == STARTED )
        {
            status = PENDING;
            // Each delayed refresh gets its own Timer, and so its own background thread.
            final Timer t = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // stop pending status, and end this timer's thread
                    status = VOID;
                    // Cancelling from inside the task lets the Timer's thread end once this run
                    // finishes.
                    t.cancel();
                    Context c = getContext();
                    // The refresh is posted to the UI thread only through an Activity; with any
                    // other context the status still resets to VOID but no refresh happens.
                    if(c instanceof Activity)
                    {
                        // update on main thread
                        ((Activity) c).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                                if(isAllImagesDownloaded())
                                {

                                }
                            }
                        });
                    }
                }
            };
            t.schedule(task, updateDataTimingLimit);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == shareView)
        {
            if(getCallback() != null)
                getCallback().shareDidClicked();
        }
    }

    public interface ViewerAdapterCallback
    {
        public void shareDidClicked();
        public void nextDidClicked(Bundle komik);
        public void prevDidClicked(Bundle komik);
        public void relatedEpisodeClicked(Komik komik);
        public void refreshKomikClicked();
        public void refreshRelatedClicked();
    }

    private long viewerStarted = 0;
    // untuk setiap ada image yang ngeload, check display image untuk index yang lebih kecil
    // dpt diapastikan, semua image yg index lbh kecil harus loaded, jd kalo salah satu ada yg belum loaded, return tidak ad image
    // mulai dr pageIndex, cek sampe index ke-0
    protected boolean allowShowImage(int pageIndex)
    {
        // Checks from pageIndex down to 0, so binding all n pages costs about n²/2 image checks.
        // With no pages it returns true.
        if(pages != null && pages.length > 0)
        {
            for (int i = pageIndex; i >= 0; i--) {
                if (pages[i].getImage() == null)
                    return false;
            }
        }
        return true;
    }

    protected boolean isAllImagesDownloaded()
    {
        // True when no page reports a download in progress, whether it finished or failed. With no
        // pages it returns false.
        if(pages != null && pages.length > 0)
        {
            for(KomikPages p : pages)
            {
                if(p.isDownloadingImage())
                    return false;
            }
            return true;
        }
        return false;
    }

    private FrameLayout adsHolder;
    private DAdsView dAdsView;

    /**
     * Recycles every page bitmap that is not already recycled and clears the page's reference. A
     * later bind of that page then sees no image and no error, and fetches it again.
     */
    void cleanUp()
    {
        Log.d("bdb", "-- cleaning up viewer images");
        if(pages != null)
        {
            Log.d("bdb", "-- estimate images : " + pages.length);
            for(int i = 0; i < pages.length; i++)
            {
                KomikPages p = pages[i];
                if(p.getImage() != null)
                {
                    if(!p.getImage().isRecycled())
                    {
                        Log.d("bdb", "---- clean image index : " + p.getPageId());
                        p.getImage().recycle();
                        p.setImage(null);
                    }
                }
            }
        }
    }

    @Override
    public void thumbnailReceived() {
        // Shares the status field with imageReceived, so page images and related thumbnails are
        // throttled together; a burst mixing both still yields one delayed refresh.
        if(status == VOID)
        {
            status = STARTED;
            notifyDataSetChanged();
        }
        else if ( status == STARTED )
        {
            status = PENDING;
            final Timer t = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // stop pending status, and end this timer's thread
                    status = VOID;
                    t.cancel();
                    Context c = getContext();
                    if(c instanceof Activity)
                    {
                        // update on main thread
                        ((Activity) c).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            };
            t.schedule(task, updateDataTimingLimit);
        }
    }

    void setReloadResult(Komik[] result)
    {
        // Expects the array from reloadFromDatabase, whose first entry is non-null whenever the
        // array is. A null result clears pages and neighbours, so the loading row shows the
        // comic-load error.
        if(result != null)
        {
            List<KomikPages> temp = result[0].getPages();
            pages = temp.toArray(new KomikPages[temp.size()]);
            prevKomik = result[1];
            nextKomik = result[2];
        }
        else
        {
            pages = null;
            prevKomik = null;
            nextKomik = null;
        }
    }

    void updateFetchRelated(int update, ArrayList<Komik> data)
    {
        // Both the status and the list are replaced together and then rebound, so the related row
        // always shows the data that matches the status.
        fetchRelatedStatus = update;
        relatedKomiks = data;

        notifyDataSetChanged();
    }
}
