/*
 * The base of catalog nodes: it wraps one JSONObject that subclasses read through toJsonObject. It
 * parcels as that object's JSON text and parses it back on the receiving side, so a node travels
 * in a Bundle with all of its nested content.
 */
package nl.obbetix.units.webshop;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UAModelElement implements Parcelable {

    private static final String TAG = UAModelElement.class.getName();
    private static final String UID_TAG = "uid";
    private JSONObject json;

    protected UAModelElement(JSONObject json) {
        this.json = json;
    }

    protected JSONObject toJsonObject() {
        return json;
    }

    protected abstract String getName();

    protected abstract ArrayList<UAModelElement> getNextRow();

    protected abstract boolean isType(String type);

    protected abstract String getType();

    /**
     * Returns null when the JSON has no "uid".
     */
    public String getUid() {
        String uid = null;
        try {
            uid = json.getString(UID_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written, so the Parcel constructor reads back exactly one string.
        dest.writeString(json.toString());
    }

    protected UAModelElement(Parcel in) {
        String jsonString = in.readString();
        try {
            // If the text does not parse, the exception is logged and json is not set.
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }
}
