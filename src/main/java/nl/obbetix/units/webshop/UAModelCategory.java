/*
 * A category node in the webshop catalog tree, read on demand from the JSON object held by
 * UAModelElement. getNextRow builds the children from the "elements" array, making a category for
 * type "category" and an item for "item", so nested categories repeat the same step one level
 * down. Parcelling goes through the base class's JSON string, and CREATOR rebuilds a category from
 * it.
 */
package nl.obbetix.units.webshop;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAModelCategory extends UAModelElement {

    private static final String TAG = UAModelCategory.class.getName();
    private static final String NAME_TAG = "name";
    private static final String IMAGE_TAG = "image";
    private static final String CAT_THUMB_TAG = "thumb";
    private static final String ELEMENTS_TAG = "elements";
    protected static final String TYPE = "category";



    protected UAModelCategory(JSONObject json) {
        super(json);
    }

    @Override
    public String getName() {
        // Returns null when the JSON has no "name" string.
        String name = null;
        try {
            name = toJsonObject().getString(NAME_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return name;
    }

    @Override
    protected ArrayList<UAModelElement> getNextRow() {
        ArrayList<UAModelElement> elements = new ArrayList<>();
        try {
            JSONArray jsonArray = toJsonObject().getJSONArray(ELEMENTS_TAG);
            // The try wraps the whole loop, so a bad entry, such as one with no "type", ends the
            // loop; the children already built are still returned.
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject json;
                json = (JSONObject) jsonArray.get(i);
                String type = json.getString("type");

                // Entries of any other type are skipped.
                if(type.equals(TYPE)) {
                    elements.add(new UAModelCategory(json));
                } else if(type.equals("item")) {
                    elements.add(new UAModelItem(json));
                }
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return elements;
    }

    @Override
    protected boolean isType(String elementType) {
        return elementType.equals(TYPE);
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    // Parcelling part
    private UAModelCategory(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<UAModelCategory> CREATOR = new Parcelable.Creator<UAModelCategory>() {
        public UAModelCategory createFromParcel(Parcel in) {
            return new UAModelCategory(in);
        }

        public UAModelCategory[] newArray(int size) {
            return new UAModelCategory[size];
        }
    };

    /**
     * Reads image.thumb and returns null when either key is missing.
     */
    public String getThumb() {
        String thumb = null;
        try {
            JSONObject imageObject = toJsonObject().getJSONObject(IMAGE_TAG);
            thumb = imageObject.getString(CAT_THUMB_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return thumb;
    }
}
