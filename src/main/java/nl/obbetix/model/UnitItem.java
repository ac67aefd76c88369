/*
 * Base model for one unit, built from that unit's JSON text. The constructor parses position, uid,
 * type, name and icon into fields and keeps the raw string. Parceling writes only that string, and
 * restoring it parses again. UnitModelManager creates subclasses through their (Context, String)
 * constructor and orders them by getPosition.
 */
package nl.obbetix.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitItem implements Parcelable {

    private static final String TAG = UnitItem.class.getName();
    
    public final static String MODEL_BUNDLE_TAG = "unit_model";
    
    protected final static String CONTENT_TAG = "content";
    protected final static String POSITION_TAG = "position";
    protected final static String UID_TAG = "uid";
    protected final static String UNIT_TYPE_TAG = "type";
    protected final static String UNIT_NAME_TAG = "name";
    protected final static String ICON_TAG = "icon";
    
    /**
     * Static, so every instance shares it. Each Context constructor overwrites it, and the Parcel
     * constructor leaves it unchanged.
     */
    protected static Context context;
    
    private int position = 0;
    private String uid;
    private String type;
    private String name;
    private String icon;
    private String jsonString;
    
    /**
     * Sets the shared context before parsing.
     */
    public UnitItem(Context context, String jsonString) {
        UnitItem.context = context;
        parseJsonString(jsonString);
    }
    
    /**
     * Reads the single string written by writeToParcel; the two must stay in step.
     */
    public UnitItem(Parcel in) {
        this.jsonString = in.readString();
        parseJsonString(this.jsonString);
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jsonString);
    }
    
    /**
     * The raw string is saved before parsing, so it survives a parcel round trip even when it
     * cannot be parsed. Fields are set in order, and the first failure stops the rest. For
     * example, if "name" is missing, position, uid and type are set while name and icon stay null.
     */
    private void parseJsonString(String jsonString) {
        this.jsonString = jsonString;
        try {
            JSONObject json = new JSONObject(jsonString);
            this.position = json.getInt(POSITION_TAG);
            this.uid = json.getString(UID_TAG);
            this.type = json.getString(UNIT_TYPE_TAG);
            this.name = json.getString(UNIT_NAME_TAG);
            this.icon = json.getString(ICON_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }
    
    /**
     * Parses the stored string again on every call, so each caller gets its own object; returns
     * null if the string does not parse.
     */
    public JSONObject getJsonData() {
        JSONObject json = null;
        try {
            json = new JSONObject(this.jsonString);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return json;
    }
    
    /**
     * Returns null when the string does not parse or has no "content" object.
     */
    public JSONObject getJsonContentObject() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(this.jsonString).getJSONObject(CONTENT_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return jsonObject;
    }
    
    protected Context getContext() {
        return UnitItem.context;
    }
    
    public int getPosition() {
        return position;
    }

    /**
     * Changes only the field; jsonString keeps the old position, so a parcel round trip restores
     * the parsed value.
     */
    public void setPosition(int position) {
        this.position = position;
    }
    
    public String getType() {
        return this.type;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getIcon() {
        return this.icon;
    }
    
    public String getUid() {
        return this.uid;
    }
    
    public static final Parcelable.Creator<UnitItem> CREATOR = new Parcelable.Creator<UnitItem>() {

        public UnitItem createFromParcel(Parcel in) {
            return new UnitItem(in);
        }

        public UnitItem[] newArray(int size) {
            return new UnitItem[size];
        }

    };
}
