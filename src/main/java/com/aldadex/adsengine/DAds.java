/*
 * Holds one ad unit, made of an id, a type and a list of DAdsItem entries, read from and written
 * to JSON with the keys "adsId", "adsType" and "adsItem". parse fills the fields and hands each
 * array element to DAdsItem.parse. toString nests each item's own JSON text, and DAdsEngine.save
 * relies on that output being parseable JSON when it stores the list. sortByPriority orders the
 * items with the nested comparator, so the lowest priority value comes first.
 */
package com.aldadex.adsengine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAds  {

    private static final String KEY_ADSID = "adsId";
    private static final String KEY_ADSTYPE = "adsType";
    private static final String KEY_ADSITEM = "adsItem";

    public String adsId;
    public String adsType;
    /**
     * Starts as an empty list, so sortByPriority and toString work on an instance that parse never
     * filled. parse swaps in a fresh list only when "adsItem" is present.
     */
    public List<DAdsItem> adsItems = new ArrayList<>();

    /**
     * Each key sits in its own try, so a bad "adsId" does not stop "adsType" or "adsItem" from
     * being read. Absent or null keys keep the current values.
     */
    public void parse(JSONObject obj) {
        if (obj != null) {
            try {
                if(!obj.isNull(KEY_ADSID)) {
                    this.adsId = obj.getString(KEY_ADSID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (!obj.isNull(KEY_ADSTYPE)) {
                    this.adsType = obj.getString(KEY_ADSTYPE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (!obj.isNull(KEY_ADSITEM)) {
                    JSONArray jsonArray = obj.getJSONArray(KEY_ADSITEM);
                    // Built before the loop, so an element that is not an object ends the loop and
                    // the earlier items are kept: [{...}, 7, {...}] leaves one item.
                    this.adsItems = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject adsItemObj = jsonArray.getJSONObject(i);
                        DAdsItem adsItem = new DAdsItem();
                        adsItem.parse(adsItemObj);
                        this.adsItems.add(adsItem);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This sorts adsItems in place and returns the same list, so callers holding the list see the
     * new order. It is empty if parse never saw "adsItem".
     */
    public List<DAdsItem> sortByPriority() {
        Collections.sort(this.adsItems, new DAdsItemPriorityComparator());
        return this.adsItems;
    }

    @Override
    public String toString() {
        String jsonStr = null;
        // adsItems is null only if a caller assigned null to it, and in that case "adsItem" is
        // written as JSON null.
        JSONObject json = new JSONObject();


        if (this.adsId != null) {
            try {
                json.put(KEY_ADSID, this.adsId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                json.put(KEY_ADSID, JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (this.adsType != null) {
            try {
                json.put(KEY_ADSTYPE, this.adsType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                json.put(KEY_ADSTYPE, JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (this.adsItems != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (DAdsItem i : this.adsItems) {
                    // Each item is turned into text and re-parsed. If DAdsItem.toString fell back
                    // to Object.toString, this throws and the catch below drops the whole
                    // "adsItem" key.
                    JSONObject iObj = new JSONObject(i.toString());
                    jsonArray.put(iObj);
                }
                json.put(KEY_ADSITEM, jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                json.put(KEY_ADSITEM, JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            jsonStr = json.toString(3);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonStr = super.toString();
        }

        return jsonStr;
    }

    public static class DAdsItemPriorityComparator implements Comparator<DAdsItem> {

        @Override
        public int compare(DAdsItem lhs, DAdsItem rhs) {
            // Sorts in ascending order of priority: items with priority 1, 3 and 2 come out as 1,
            // 2, 3. Equal priorities keep their order because Collections.sort is stable.
            return lhs.priority - rhs.priority;
        }
    }
}
