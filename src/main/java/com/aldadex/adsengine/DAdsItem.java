/*
 * Describes one ad placement, made of an id, a type, a placement id, a refresh rate and a
 * priority, read from and written to JSON. parse sets each field on its own, and toString writes
 * all five keys back, so parsing that output into a fresh instance restores the same values. DAds
 * reads items through parse, sorts them by priority and nests their toString output.
 */
package com.aldadex.adsengine;

import org.json.JSONException;
import org.json.JSONObject;

public class DAdsItem {
    /**
     * The two type values this class defines for adsItemType; parse does not check the value it
     * reads against them.
     */
    public static final String ADSITEM_TYPE_ADMOB = "admob";
    public static final String ADSITEM_TYPE_AUDIENCE_NETWORK = "audience-network";

    private static final String KEY_ADSITEMID = "adsItemId";
    private static final String KEY_ADSITEMTYPE = "adsItemType";
    private static final String KEY_ADSITEMPLACEMENTID = "adsItemPlacementId";
    private static final String KEY_ADSITEMREFRESHRATE = "adsItemRefreshRate";
    private static final String KEY_PRIORITY = "priority";

    public String adsItemId;
    public String adsItemType;
    public String adsItemPlacementId;
    /**
     * Stays 0 when the key is absent or null, because an int field cannot hold JSON null. priority
     * behaves the same way, so items without one sort ahead of any item with a positive priority.
     */
    public int adsItemRefreshRate;
    public int priority;

    /**
     * Five independent try blocks: a value that cannot be read as the expected type is logged and
     * skipped. That field keeps its previous value, and the other keys are still read.
     */
    public void parse(JSONObject obj) {
        if (obj != null) {
            try {
                if (!obj.isNull(KEY_ADSITEMID)) {
                    this.adsItemId = obj.getString(KEY_ADSITEMID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (!obj.isNull(KEY_ADSITEMTYPE)) {
                    this.adsItemType = obj.getString(KEY_ADSITEMTYPE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (!obj.isNull(KEY_ADSITEMPLACEMENTID)) {
                    this.adsItemPlacementId = obj.getString(KEY_ADSITEMPLACEMENTID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (!obj.isNull(KEY_ADSITEMREFRESHRATE)) {
                    this.adsItemRefreshRate = obj.getInt(KEY_ADSITEMREFRESHRATE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (!obj.isNull(KEY_PRIORITY)) {
                    this.priority = obj.getInt(KEY_PRIORITY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public String toString() {
        String jsonStr = null;
        JSONObject json = new JSONObject();

        try {
            if (this.adsItemId != null) {
                json.put(KEY_ADSITEMID, this.adsItemId);
            } else {
                json.put(KEY_ADSITEMID, JSONObject.NULL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (this.adsItemType != null) {
                json.put(KEY_ADSITEMTYPE, this.adsItemType);
            } else {
                json.put(KEY_ADSITEMTYPE, JSONObject.NULL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (this.adsItemPlacementId != null) {
                json.put(KEY_ADSITEMPLACEMENTID, this.adsItemPlacementId);
            } else {
                json.put(KEY_ADSITEMPLACEMENTID, JSONObject.NULL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The two numbers are always written, 0 included, so the JSON never shows null for
            // them, unlike the three strings.
            json.put(KEY_ADSITEMREFRESHRATE, this.adsItemRefreshRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put(KEY_PRIORITY, this.priority);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonStr = json.toString(3);
        } catch (JSONException e) {
            e.printStackTrace();
            // If formatting fails, the result is not JSON. DAds.toString, which re-parses it, then
            // loses its whole item list.
            jsonStr = super.toString();
        }

        return jsonStr;
    }
}
