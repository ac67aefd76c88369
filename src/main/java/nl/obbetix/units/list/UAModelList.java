/*
 * Wraps a list unit's JSON definition and builds list entries from its "content" object on demand.
 * The constructor parses the string once, and getContent caches the "content" object after the
 * first successful lookup. getItems rebuilds the entries on every call, sorted by title; the
 * grouping and search helpers each call it again and derive first-character groups or substring
 * matches from the result. JSON errors are logged and reported as false or null instead of being
 * thrown.
 */
package nl.obbetix.units.list;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UnitItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAModelList extends UnitItem {
    private static final String TAG = UAModelList.class.getName();

    // <editor-fold defaultstate="collapsed" desc="JSON Members">
    public final static String CONTENT_TAG = "content";
    /**
     * Key of the array read by getItems; the next two keys are boolean flags read by useMap and
     * isRounded.
     */
    public final static String CONTENT_ITEMS = "items";
    public final static String CONTENT_MAP = "map";
    public final static String CONTENT_ROUNDED = "rounded";

    /**
     * These keys are required in each item: getString, getJSONArray and getJSONObject throw when
     * one is missing, which makes getItems return null for the whole list.
     */
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_SUBTITLE = "subtitle";
    public static final String ITEM_IMAGES = "images";
    public static final String ITEM_LOCATION = "location";
    public static final String ITEM_DETAILS = "details";

    public static final String LOCATION_LATITUDE = "latitude";
    public static final String LOCATION_LONGITUDE = "longitude";

    public static final String ITEM_IMAGE_SOURCE = "source";
    public static final String ITEM_IMAGE_THUMB = "thumb";

    public static final String ITEM_DETAIL_LABEL = "label";
    public static final String ITEM_DETAIL_VALUE = "value";
    public static final String ITEM_DETAIL_ROLE = "role";
    public static final String ITEM_DETAIL_ACTION = "action";
    public static final String ITEM_DETAIL_VISIBLE = "visible";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private members">
    private JSONObject json;
    /**
     * Cached by getContent; it stays null until a lookup succeeds, so a failed lookup is retried
     * on the next call.
     */
    private JSONObject content;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    /**
     * Constructs a new UAModelList object and parses the given JSON string.
     *
     * @param context    The context passed on to the unit item.
     * @param jsonString The JSON String to be parsed.
     */
    public UAModelList(Context context, String jsonString) {
        super(context, jsonString);
        try {
            // A parse failure is only logged, which leaves json unset.
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }
    // </editor-fold>

    public boolean useMap() {
        // A missing or non-boolean "map" value is logged and reported as false.
        boolean result = false;
        JSONObject content = getContent();
        if (content != null) {
            try {
                result = content.getBoolean(CONTENT_MAP);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }
        return result;
    }

    public boolean isRounded() {
        // Same fallback as useMap: a missing or non-boolean "rounded" value gives false.
        boolean result = false;
        JSONObject content = getContent();
        if (content != null) {
            try {
                result = content.getBoolean(CONTENT_ROUNDED);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }
        return result;
    }

    /**
     * A fresh list is built on each call. Items are keyed by title in a TreeMap, so a later item
     * with the same title replaces an earlier one, and the order is case-sensitive: "beta",
     * "Alpha", "Beta" come out as "Alpha", "Beta", "beta".
     */
    public ArrayList<ListItemModel> getItems() {
        JSONObject content = getContent();
        if (content == null) return null;
        ArrayList<ListItemModel> listItems = new ArrayList<>();
        try {
            JSONArray jsonItems = content.getJSONArray(CONTENT_ITEMS);
            TreeMap<String, ListItemModel> items = new TreeMap<>();
            int itemCount = jsonItems.length();
            for (int i = 0; i < itemCount; i++) {
                JSONObject item = jsonItems.getJSONObject(i);
                JSONArray itemImages = item.getJSONArray(ITEM_IMAGES);
                int itemImagesLength = itemImages.length();
                ArrayList<UAImagePair> arrImages = new ArrayList<>();
                for (int j = 0; j < itemImagesLength; j++) {
                    JSONObject imageObj = itemImages.optJSONObject(j);
                    // UAImagePair takes the thumb first and the source second.
                    arrImages.add(new UAImagePair(imageObj.getString(ITEM_IMAGE_THUMB), imageObj.getString(ITEM_IMAGE_SOURCE)));
                }
                JSONArray itemDetails = item.getJSONArray(ITEM_DETAILS);
                int itemDetailsLength = itemDetails.length();
                ArrayList<ListItemDetailModel> arrDetails = new ArrayList<>();
                for (int j = 0; j < itemDetailsLength; j++) {
                    JSONObject detailObj = itemDetails.getJSONObject(j);
                    arrDetails.add(new ListItemDetailModel(detailObj.getString(ITEM_DETAIL_LABEL), detailObj.getString(ITEM_DETAIL_VALUE),
                            detailObj.getString(ITEM_DETAIL_ROLE), detailObj.getBoolean(ITEM_DETAIL_ACTION), detailObj.getBoolean(ITEM_DETAIL_VISIBLE)));
                }
                items.put(item.getString(ITEM_TITLE), new ListItemModel(item.getString(ITEM_TITLE), item.getString(ITEM_SUBTITLE),
                        item.getJSONObject(ITEM_LOCATION).getDouble(LOCATION_LATITUDE), item.getJSONObject(ITEM_LOCATION).getDouble(LOCATION_LONGITUDE), arrImages, arrDetails));
            }
            // Iterating the entry set yields the values in ascending title order.
            for (Map.Entry<String, ListItemModel> currItem : items.entrySet()) {
                listItems.add(currItem.getValue());
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
            // One malformed item discards the whole list rather than skipping that item.
            return null;
        }
        return listItems;
    }

    /**
     * position indexes the sorted header set. Example: with headers {"A", "B", "C"}, position 1
     * returns every item whose title starts with "B"; a position beyond the last header returns
     * null.
     */
    public ArrayList<ListItemModel> getGroupItemsFromPosition(int position) {
        Set<String> groupSets = getPartionHeaders();
        ArrayList<ListItemModel> listItems = getItems();
        ArrayList<ListItemModel> currPartition = new ArrayList<>();
        int i = 0;
        for (String headerKey : groupSets) {
            if (i == position) {
                for (ListItemModel model : listItems) {
                    String charString = model.getTitle().charAt(0) + "";
                    if (charString.equals(headerKey)) {
                        currPartition.add(model);
                    }
                }
                return currPartition;
            }
            i++;
        }
        return null;
    }

    /**
     * The count equals the number of distinct first characters of the item titles.
     */
    public int getGroupHeaderCount() {
        return getPartionHeaders().size();
    }

    public Set<String> getPartionHeaders() {
        // A TreeSet keeps the headers sorted and unique; the comparison is case-sensitive, so "a"
        // and "A" form separate groups.
        Set<String> groupSet = new TreeSet<>();
        ArrayList<ListItemModel> items = getItems();
        for (ListItemModel item : items) {
            groupSet.add(item.getTitle().charAt(0) + "");
        }
        return groupSet;
    }

    public ArrayList<ListItemModel> getItemsFromQuery(String query) {
        // Matching is case-insensitive on both title and subtitle; an empty query matches every
        // item, because contains("") is true.
        String s = query.toLowerCase();
        ArrayList<ListItemModel> listItems = getItems();
        ArrayList<ListItemModel> queryResults = new ArrayList<>();
        if (listItems != null && listItems.size() > 0) {
            for (ListItemModel model : listItems) {
                String title = model.getTitle().toLowerCase();
                String subtitle = model.getSubtitle().toLowerCase();
                if (title.contains(s) || subtitle.contains(s)) {
                    queryResults.add(model);
                }
            }
        } else {
            // A null or empty item list gives null rather than an empty result.
            queryResults = null;
        }
        return queryResults;
    }

    /**
     * The lookup is lazy and runs only until it first succeeds; later calls return the cached
     * object.
     */
    private JSONObject getContent() {
        if (content == null) {
            try {
                content = json.getJSONObject(CONTENT_TAG);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
                content = null;
            }
        }
        return content;
    }
}
