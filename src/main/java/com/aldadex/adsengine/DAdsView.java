/*
 * Shows one banner ad inside a FrameLayout, choosing the ad network from server-supplied config
 * and falling back down a priority list when a network fails. loadAd asks DAdsEngine for the
 * config list, takes the first DAds whose adsType matches, and onAdsLoaded resets state and starts
 * loadNextPriority at index 0. Each item creates an AdMob or Audience Network view; its error
 * callback tears that view down and calls loadNextPriority again, so items are tried one at a time
 * in priority order. _lastAds and _lastPriorityIndex hold the state these callbacks share, and the
 * owner must forward onPause, onResume and onDestroy.
 */
package com.aldadex.adsengine;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.util.List;

public class DAdsView extends FrameLayout {

    /**
     * Callbacks receive the whole DAds config in effect, not the DAdsItem that was shown; when no
     * config matched, ads is null.
     */
    public interface DAdsListener {
        public void onDAdsClicked(DAdsView v, DAds ads);
        public void onDAdsFailed(DAdsView v, DAds ads, Exception ex);
        public void onDAdsLoaded(DAdsView v, DAds ads);
    }

    private DAdsListener _listener;
    private com.google.android.gms.ads.AdView gAdView;
    private com.facebook.ads.AdView fbAdView;
    /**
     * Config chosen by the latest loadAd; every listener callback passes it, and loadNextPriority
     * reads its items.
     */
    private DAds _lastAds = null;
    /**
     * Position in the sorted item list now being tried; -1 means none yet, so the first
     * loadNextPriority moves it to 0.
     */
    private int _lastPriorityIndex = -1;

    public DAdsView(Context context) {
        super(context);
    }

    public DAdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DAdsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DAdsListener getDAdsListener() {
        return this._listener;
    }

    public void setDAdsListener(DAdsListener listener) {
        this._listener = listener;
    }

    /*public api*/

    public void loadAd(final String adsType) {
        // Only the first config with a case-insensitive adsType match is used, and the break keeps
        // later matches from restarting the load. A null or empty list, or no match, reports
        // failure with null ads and a NullPointerException.
        DAdsEngine.getInstance().loadAds(getContext(), new DAdsEngine.LoadAdsListener() {
            @Override
            public void onAdsLoaded(List<DAds> list) {
                boolean found = false;
                if (list != null && !list.isEmpty()) {
                    for (DAds ad : list) {
                        if (ad.adsType.equalsIgnoreCase(adsType)) {
                            found = true;
                            DAdsView.this.onAdsLoaded(ad);
                            break;
                        }
                    }
                }
                if (!found && DAdsView.this._listener != null) {
                    DAdsView.this._listener.onDAdsFailed(DAdsView.this, null, new NullPointerException("No ads config from server matched"));
                }
            }

            @Override
            public void onLoadAdsFailed(Exception e) {
                if (DAdsView.this._listener != null) {
                    DAdsView.this._listener.onDAdsFailed(DAdsView.this, null, e);
                }
            }
        });
    }

    public void onDestroy() {
        if (gAdView != null) {
            gAdView.destroy();
        }

        if (fbAdView != null) {
            fbAdView.destroy();
        }
    }

    /**
     * Only the AdMob view is paused and resumed; the Audience Network view gets no such calls
     * here.
     */
    public void onPause() {
        if (gAdView != null) {
            gAdView.pause();
        }
    }

    public void onResume() {
        if (gAdView != null) {
            gAdView.resume();
        }
    }

    /*admob*/

    protected void onHandleAdMobAds(DAdsItem ads) {
        // Builds a LARGE_BANNER AdMob view for the item's placement id, adds it centred, then
        // loads; the listener is set before loadAd so no result is missed.
        AdRequest adRequest = new AdRequest.Builder().build();
        gAdView = new com.google.android.gms.ads.AdView(getContext());
        gAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // The failed view is removed and destroyed before falling back, so only the next
                // item's view stays in the layout.
                removeView(gAdView);
                gAdView.destroy();
                gAdView = null;
                String errorMsg = "unknown";
                if (i == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    errorMsg = "network error";
                } else if (i == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                    errorMsg = "invalid request";
                } else if (i == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    errorMsg = "internal error";
                }

                Exception ex = null;
                // No-fill becomes a NullPointerException and every other code an
                // IllegalArgumentException naming the code; if this was the last item, that
                // exception is what the listener receives.
                if (i == AdRequest.ERROR_CODE_NO_FILL) {
                    ex = new NullPointerException("admob exception - return no ads");
                } else {
                    ex = new IllegalArgumentException("admob exception - code = "
                            + i + " - message = " + errorMsg);
                }

                loadNextPriority(ex);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (_listener != null) {
                    _listener.onDAdsLoaded(DAdsView.this, _lastAds);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (_listener != null) {
                    _listener.onDAdsClicked(DAdsView.this, _lastAds);
                }
            }
        });
        gAdView.setAdUnitId(ads.adsItemPlacementId);
        gAdView.setAdSize(AdSize.LARGE_BANNER);
        addAdsView(gAdView);
        gAdView.loadAd(adRequest);
    }

    /*audience network*/

    protected void onHandleAudienceNetworkAds(DAdsItem ads) {
        // Same flow as the AdMob path, but with a BANNER_HEIGHT_50 Audience Network view.
        fbAdView = new com.facebook.ads.AdView(getContext(), ads.adsItemPlacementId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        fbAdView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                removeView(fbAdView);
                fbAdView.destroy();
                fbAdView = null;
                Exception e = null;
                // Error code 1001 is reported as a NullPointerException, all others as an
                // IllegalArgumentException carrying the code and message.
                if (adError.getErrorCode() == 1001) {
                    e = new NullPointerException("audience network exception - return no ads");
                } else {
                    e = new IllegalArgumentException("audience network exception - code = " +
                            adError.getErrorCode() + " - message = " + adError.getErrorMessage());
                }
                loadNextPriority(e);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (_listener != null) {
                    _listener.onDAdsLoaded(DAdsView.this, _lastAds);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (_listener != null) {
                    _listener.onDAdsClicked(DAdsView.this, _lastAds);
                }
            }
        });
        addAdsView(fbAdView);
        fbAdView.loadAd();
    }

    /*helper*/

    private void addAdsView(View view) {
        LayoutParams lParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        lParams.gravity = Gravity.CENTER;
        addView(view, lParams);
    }

    /**
     * Advances the index and dispatches on the item's adsItemType, ignoring case; an unsupported
     * type recurses straight to the next item. Example with two items: AdMob fails, the index
     * becomes 1 and Audience Network is tried; if that fails too, index 2 is not below size 2, so
     * onDAdsFailed gets that last exception. With an empty item list the first call fails at once,
     * with a null exception.
     */
    private void loadNextPriority(@Nullable Exception ex) {
        _lastPriorityIndex++;
        final List<DAdsItem> items = _lastAds.sortByPriority();
        Log.d("adsengine", "will show ads at priority index = " + _lastPriorityIndex);
        if (_lastPriorityIndex < items.size()) {
            DAdsItem ads = items.get(_lastPriorityIndex);
            Log.d("adsengine", "ads to show = " + ads.toString());
            if (ads.adsItemType.equalsIgnoreCase(DAdsItem.ADSITEM_TYPE_ADMOB)) {
                onHandleAdMobAds(ads);
            } else if (ads.adsItemType.equalsIgnoreCase(DAdsItem.ADSITEM_TYPE_AUDIENCE_NETWORK)) {
                onHandleAudienceNetworkAds(ads);
            } else {
                loadNextPriority(new IllegalArgumentException(
                        "adsItemType = " + ads.adsItemType + "not supported"));
            }
        } else {
            Log.d("adsengine", "no ads for priority index = " + _lastPriorityIndex);
            if (_listener != null) {
                _listener.onDAdsFailed(DAdsView.this, _lastAds, ex);
            }
        }
    }

    /**
     * Resetting the index and destroying both old views lets loadAd run again on the same view;
     * without this a second load would start mid-list and stack banners.
     */
    private void onAdsLoaded(DAds ads) {
        this._lastAds = ads;
        this._lastPriorityIndex = -1;

        //cleaning any existing type of ads for multiple call
        removeAllViews();
        if (gAdView != null) {
            gAdView.destroy();
        }
        gAdView = null;

        if (fbAdView != null) {
            fbAdView.destroy();
        }
        fbAdView = null;

        //trigger load first priority
        loadNextPriority(null);
    }
}
