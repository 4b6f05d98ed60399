/*
 * Turns the "data" object of an ads reply into an app id, an app name and a list of DAds, and
 * writes that same shape back out as indented JSON. parse reads each key on its own and hands
 * every element of "ads" to DAds.parse. toString calls DAds.toString for each entry and re-parses
 * that text, so the nested format stays the one DAds defines. DAdsEngine builds one of these from
 * the server reply and passes on only its ads list.
 */
package com.aldadex.adsengine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAds {

    private static final String KEY_APPID = "appId";
    private static final String KEY_APPNAME = "appName";
    private static final String KEY_ADS = "ads";

    public String appId;
    public String appName;
    public List<DAds> ads;


    /**
     * isNull is true both for a missing key and for JSON null, so either case leaves the field as
     * it was. A JSONException on one key is logged, and the remaining keys are still read.
     */
    public void parse(JSONObject root) {
        if (root != null) {
            if (!root.isNull(KEY_APPID)) {
                try {
                    this.appId = root.getString(KEY_APPID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!root.isNull(KEY_APPNAME)) {
                try {
                    this.appName = root.getString(KEY_APPNAME);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!root.isNull(KEY_ADS)) {
                try {
                    JSONArray jsonArray = root.getJSONArray(KEY_ADS);
                    // The list is assigned before the loop, so if an element is not an object the
                    // loop stops there and keeps what came before it: three elements whose second
                    // is a string give a list of one.
                    this.ads = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject adsObj = jsonArray.getJSONObject(i);
                        DAds ads = new DAds();
                        ads.parse(adsObj);
                        this.ads.add(ads);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public String toString() {
        // Absent fields are written as JSON null rather than left out, so the output always
        // carries all three keys.
        String jsonStr = null;
        JSONObject json = new JSONObject();

        if (this.appId != null) {
            try {
                json.put(KEY_APPID, this.appId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                json.put(KEY_APPID, JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (this.appName != null) {
            try {
                json.put(KEY_APPNAME, this.appName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                json.put(KEY_APPNAME, JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (this.ads != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (DAds a : this.ads) {
                    JSONObject aObj = new JSONObject(a.toString());
                    jsonArray.put(aObj);
                }
                json.put(KEY_ADS, jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                json.put(KEY_ADS, JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            jsonStr = json.toString(3);
        } catch (JSONException e) {
            e.printStackTrace();
            // Falling back to Object.toString yields text that is not JSON, so the result can no
            // longer be parsed with new JSONObject.
            jsonStr = super.toString();
        }

        return jsonStr;
    }
}
