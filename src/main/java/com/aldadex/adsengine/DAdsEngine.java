/*
 * Fetches the ad configuration for one app key from a remote endpoint, caches it in
 * SharedPreferences and hands it to LoadAdsListener callbacks. initialize creates the shared
 * engine and starts a download that bypasses the cache. Later loadAds calls answer from the cache
 * when it holds a non-empty list; otherwise they queue the listener and start a download unless
 * one is running. LoadAdsRunnable does the HTTP POST on a new thread and posts the result to a
 * Handler bound to the thread that called loadAds, where the JSON is parsed into AppAds. The
 * wrapper listener built in loadAds then notifies and clears the queued listeners and, on success,
 * saves the list; initialize must run before getInstance.
 */
package com.aldadex.adsengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAdsEngine {

    private static final String UTIL_API_HOST_URL = "https://util-api.example/";
    private static final String ADS_ENGINE_PATH = "adsengine/getAds";
    private static final String KEY_ADS = "ads";

    // storage
    private static final String FILENAME = "com.aldadex.DADSENGINE.xT^*d2a=";


    /**
     * Replaced on every initialize call, so getInstance returns whichever engine was created last.
     */
    private static DAdsEngine _instance;
    private String appKey;
    /**
     * True only while initialize runs its first loadAds, which makes that call skip the cache and
     * download.
     */
    private boolean _initLoadFlag;
    /**
     * Listeners waiting on the current download. Notification also locks on this list, so copying
     * and clearing it happen as one step.
     */
    private List<LoadAdsListener> _listeners;
    /**
     * Set before the download thread starts and cleared in both outcomes of the wrapper listener.
     * While it is true, loadAds only queues its listener.
     */
    private boolean _downloadingRemoteAdsFlag;


    public static final synchronized DAdsEngine getInstance() {
        if (_instance == null) {
            // Thrown instead of creating an engine, because creating one needs the Context and app
            // key that only initialize receives.
            throw new NullPointerException("Please call DAdsEngine.initialize(Context, String) first");
        }

        return _instance;
    }

    public static final DAdsEngine initialize(@NonNull Context context, @NonNull String appKey) {
        if (TextUtils.isEmpty(appKey)) {
            // A null or empty appKey is rejected here, before any engine is built.
            throw new NullPointerException("please provide appKey!");
        }

        _instance = new DAdsEngine();
        _instance.appKey = appKey;
        _instance._initLoadFlag = true;
        _instance._downloadingRemoteAdsFlag = false;
        // loadAds returns as soon as the thread is started, so the flag reset below happens before
        // the download finishes. With this empty listener, the result only reaches storage through
        // save.
        _instance.loadAds(context, new LoadAdsListener() {

            @Override
            public void onAdsLoaded(List<DAds> ads) {

            }

            @Override
            public void onLoadAdsFailed(Exception ex) {

            }
        });
        _instance._initLoadFlag = false;

        return _instance;
    }


    // private constructor
    private DAdsEngine() {
        _listeners = Collections.synchronizedList(new ArrayList<LoadAdsListener>());
    }

    /**
     * On a cache hit the listener is called synchronously before this returns, and no download
     * starts. Otherwise the listener is called later on this thread's Looper, because
     * LoadAdsRunnable creates its Handler here; the calling thread therefore needs a Looper.
     */
    public final void loadAds(Context context, LoadAdsListener listener) {
        if (!_initLoadFlag) {

            List<DAds> ads = null;
            try {
                ads = load(context);
            } catch (JSONException e) {
                // A malformed stored string is logged and treated like an empty cache, so a fresh
                // download replaces it.
                e.printStackTrace();
            }

            if (ads != null && !ads.isEmpty()) {
                // ads loaded from storage
                listener.onAdsLoaded(ads);
                return;
            }
        }

        // Queued even when a download is already running, so a later caller shares that download's
        // result.
        _listeners.add(listener);

        if (!_downloadingRemoteAdsFlag) {

            Runnable runnable = new LoadAdsRunnable(appKey, new LoadAdsListener() {
                @Override
                public void onAdsLoaded(List<DAds> ads) {
                    // Cleared before notifying, so a listener that calls loadAds while the cache
                    // is still empty starts a new download instead of only being queued.
                    DAdsEngine.this._downloadingRemoteAdsFlag = false;
                    synchronized (_listeners) {
                        Log.d("adsengine", "ads loaded");
                        if (ads != null) {
                            Log.d("adsengine", "--- count = " + ads.size());
                        }
                        Log.d("adsengine", "listener count = " + _listeners.size());
                        // Listeners are taken out before notifying, so each one is called exactly
                        // once per download, and one that calls loadAds again waits for the next.
                        List<LoadAdsListener> listeners = new ArrayList<>(_listeners);
                        _listeners.clear();
                        for (LoadAdsListener l : listeners) {
                            l.onAdsLoaded(ads);
                        }
                    }
                    try {
                        // Saving follows notification, so listeners see the ads before they are
                        // cached. A null or empty list stores JSON null for this key, which makes
                        // the next loadAds download again.
                        save(context, ads);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadAdsFailed(Exception ex) {

                    // Nothing is saved on failure, so whatever was cached stays as it was.
                    DAdsEngine.this._downloadingRemoteAdsFlag = false;

                    synchronized (_listeners) {
                        List<LoadAdsListener> listeners = new ArrayList<>(_listeners);
                        _listeners.clear();
                        for (LoadAdsListener l : listeners) {
                            l.onLoadAdsFailed(ex);
                        }
                    }
                }
            });

            // Set before start, so the flag is already true when this method returns.
            _downloadingRemoteAdsFlag = true;
            new Thread(runnable).start();
        }
    }

    /**
     * Returns null when nothing is stored, or when the stored entry for this appKey is null or
     * lacks "ads". An empty "ads" array gives an empty list, which loadAds also treats as a cache
     * miss. Malformed stored JSON throws to the caller. Locks on the engine, as save does, so the
     * two never interleave within one engine.
     */
    final synchronized List<DAds> load(Context context) throws JSONException {
        List<DAds> list = null;
        SharedPreferences pref = context.getSharedPreferences(FILENAME, Context.MODE_MULTI_PROCESS);
        String jsonStr = pref.getString("data", null);
        if (jsonStr != null) {
            JSONObject json = new JSONObject(jsonStr);
            if (!json.isNull(this.appKey)) {
                json = json.getJSONObject(this.appKey);
                if (!json.isNull(KEY_ADS)){
                    JSONArray jsonArray = json.getJSONArray(KEY_ADS);
                    list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonAppAds = jsonArray.getJSONObject(i);
                        DAds ads = new DAds();
                        ads.parse(jsonAppAds);
                        list.add(ads);
                    }
                }
            }
        }

        return list;
    }

    final synchronized void save(Context context, List<DAds> ads) throws JSONException {

        // Stays null for a null or empty list, which is then written as {"<appKey>": null}.
        JSONObject rootJson = null;
        if (ads != null && !ads.isEmpty()) {

            rootJson = new JSONObject();
            JSONArray adsArray = new JSONArray();
            for (DAds a : ads) {
                adsArray.put(new JSONObject(a.toString()));
            }
            rootJson.put(KEY_ADS, adsArray);
        }

        JSONObject json = new JSONObject();
        if (rootJson != null) {
            // The stored value is rebuilt from scratch, so "data" holds only the current appKey's
            // entry, for example {"key1":{"ads":[...]}}.
            json.put(this.appKey, rootJson);
        } else {
            json.put(this.appKey, JSONObject.NULL);
        }
        SharedPreferences pref = context.getSharedPreferences(FILENAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("data", json.toString(3));
        // commit writes synchronously, on whichever thread runs save; after a download that is the
        // Handler's thread.
        editor.commit();
    }


    /**
     * Queued listeners are called on the Looper of the thread that started the current download,
     * which can differ from the thread that queued them. A cache hit calls onAdsLoaded directly on
     * the caller's thread. onAdsLoaded receives null when the reply's data has no "ads".
     */
    public interface LoadAdsListener {
        void onAdsLoaded(List<DAds> ads);
        void onLoadAdsFailed(Exception ex);
    }

    private static class LoadAdsRunnable implements Runnable {
        Handler _handler;
        String _appKey;
        LoadAdsListener _listener;

        LoadAdsRunnable(@NonNull String appKey, @NonNull LoadAdsListener listener) {
            this._appKey = appKey;
            this._listener = listener;
            // Created without an explicit Looper, this Handler binds to the Looper of the
            // constructing thread, so the parsing below and all listener calls happen there, not
            // on the download thread. Message what 0 carries a serialized exception; any other
            // value carries the JSON string.
            this._handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 0) { // Error
                        Exception ex = (Exception)msg.getData().getSerializable("exception");
                        LoadAdsRunnable.this._listener.onLoadAdsFailed(ex);
                    } else { // success
                        String json = msg.getData().getString("data");
                        Log.d("adsengine", "util-api json = " + json);
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = new JSONObject(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LoadAdsRunnable.this._listener.onLoadAdsFailed(e);
                            return;
                        }

                        if (jsonObj == null) {
                            LoadAdsRunnable.this._listener.onLoadAdsFailed(new NullPointerException("Unable to parse json data"));
                        } else {

                            // Status 1 with a "data" object succeeds. Any other status must carry
                            // "code", "error" and "message", or the resulting JSONException is
                            // reported instead. For
                            // {"status":0,"code":5,"error":"e","message":"bad"} the failure is an
                            // IllegalArgumentException with "bad code: 5".
                            if (!jsonObj.isNull("status")) {
                                try {
                                    int stat = jsonObj.getInt("status");
                                    if (stat == 1) {
                                        if (!jsonObj.isNull("data")) {
                                            JSONObject jData = jsonObj.getJSONObject("data");
                                            AppAds appAds = new AppAds();
                                            appAds.parse(jData);

                                            // appAds.ads is null if "data" has no "ads" key, and
                                            // that null is passed on as it is.
                                            LoadAdsRunnable.this._listener.onAdsLoaded(appAds.ads);
                                            return;
                                        } else {
                                            LoadAdsRunnable.this._listener.onLoadAdsFailed(new IllegalArgumentException("no json data found!"));
                                            return;
                                        }
                                    } else {
                                        int code = jsonObj.getInt("code");
                                        jsonObj.getString("error");
                                        String message = jsonObj.getString("message");
                                        Exception ex = new IllegalArgumentException(message + " code: " + code);
                                        LoadAdsRunnable.this._listener.onLoadAdsFailed(ex);
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LoadAdsRunnable.this._listener.onLoadAdsFailed(e);
                                    return;
                                }
                            } else {
                                LoadAdsRunnable.this._listener.onLoadAdsFailed(new IllegalArgumentException("no json status found"));
                            }
                        }
                    }
                }
            };
        }

        /**
         * Runs on the thread started by loadAds. It never touches listeners directly and only
         * sends messages, so every outcome, including a network IOException, ends up on the
         * Handler's thread.
         */
        @Override
        public void run() {
            Log.d("adsengine", "start fetch ads ...");
            String json = null;
            try {
                // The response bytes are decoded with the platform default charset.
                json = new String(loadRemote());
            } catch (IOException e) {
                e.printStackTrace();
                handleError(e);
                return;
            }
            if (json == null) {
                handleError(new NullPointerException("Unable to retrieve json data"));
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("data", json);
                Message msg = Message.obtain();
                msg.what = 1;
                msg.setData(bundle);
                this._handler.sendMessage(msg);
            }
        }

        private void handleError(Exception ex) {
            Bundle bundle = new Bundle();
            // Exceptions are Serializable, so they fit into the Bundle that crosses to the
            // Handler.
            bundle.putSerializable("exception", ex);
            Message msg = Message.obtain();
            msg.what = 0;
            msg.setData(bundle);
            this._handler.sendMessage(msg);
        }

        private byte[] loadRemote() throws IOException {

            URL url = new URL(UTIL_API_HOST_URL + ADS_ENGINE_PATH);


            Log.d("acmeads", "-- start fetch remote ads");

            HttpURLConnection c = (HttpURLConnection)url.openConnection();
            // Both timeouts are 60 000 ms, so a stalled connection or read fails with an
            // IOException after one minute.
            c.setReadTimeout(60 * 1000);
            c.setConnectTimeout(60 * 1000);
            c.setRequestProperty("Cache-Control", "no-cache, no-transform");
            // Execute HTTP Post Request
            c.setRequestMethod("POST");
            c.setDoInput(true);
            c.setDoOutput(true);
            OutputStream os = c.getOutputStream();
            // The body is form-encoded: an appKey of "a b&c" is sent as appKey=a+b%26c.
            os.write(URLEncoder.encode("appKey", "UTF-8").getBytes());
            os.write("=".getBytes());
            os.write(URLEncoder.encode(this._appKey, "UTF-8").getBytes());

            Log.d("acmeads", "wait for response ...");

            // getResponseCode sends the written body and blocks until the status line arrives.
            int response = c.getResponseCode();
            Log.d("acmeads", "got response : " + response + " " + c.getResponseMessage());

            // 3xx codes take this branch; codes of 400 and above are read from the error stream.
            if (response >= HttpURLConnection.HTTP_OK && response < HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream is = c.getInputStream();
                try {
                    // Only a Content-Encoding of gzip, in any letter case, is unwrapped; other
                    // encodings come back as raw bytes.
                    if (c.getContentEncoding() != null) {
                        if (c.getContentEncoding().equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }
                    }
                    return IOUtils.toByteArray(is);
                } finally {
                    is.close();
                }
            } else {
                InputStream is = c.getErrorStream();
                try {
                    if (c.getContentEncoding() != null) {
                        if (c.getContentEncoding().equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }
                    }
                    String error = IOUtils.toString(is);
                    // The whole error body goes into the message, for example "HTTP 500 error =
                    // ...", and reaches listeners through onLoadAdsFailed.
                    throw new IOException("HTTP " + response + " error = " + error);
                } finally {
                    is.close();
                }
            }
        }
    }
}
