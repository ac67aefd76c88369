/*
 * Wraps a webshop unit's JSON and reads the geofencing flag from its "content" object.
 */
package nl.obbetix.units.webshop;

import android.content.Context;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

import org.json.JSONException;
import org.json.JSONObject;

public class UAModelWebshop extends UnitItem {
    private static final String TAG = UAModelWebshop.class.getName();
    private static final String CONTENT_TAG = "content";
    private static final String GEOFENCING_TAG = "geofencing";

    private JSONObject json;
    private JSONObject content;
    private boolean geofence;

    public UAModelWebshop(Context context, String jsonString) {
        super(context, jsonString);

        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    /**
     * Re-reads "content" on each call; on failure the previously read value, null at first, is
     * returned.
     */
    public JSONObject getContent() {
        try {
            content = json.getJSONObject(CONTENT_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return content;
    }

    /**
     * Returns the last value read, false at first, when "geofencing" is missing.
     */
    public boolean getGeofence() {
        try {
            geofence = this.getContent().getBoolean(GEOFENCING_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return geofence;
    }

}
