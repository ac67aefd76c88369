package nl.obbetix.units.capture;

import android.content.Context;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the capture unit's settings, parsed from the raw unit data, whose "content" object
 * supplies the watermark and message.
 */
public class UAModelCapture extends UnitItem{

    private final static String TAG = UAModelCapture.class.getName();

    // The json object
    private JSONObject json;

    // The content
    private JSONObject content;

    // The watermark
    private String watermark;
    private String WATERMARK_TAG = "watermark";

    // The message
    private String message;
    private String MESSAGE_TAG = "message";


    public UAModelCapture(Context context, String rawData){

        // Call super
        super(context, rawData);

        try {
            // When rawData is not valid JSON, json stays null and the getters return null.
            json = new JSONObject(rawData);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

    }

    /**
     * Reads the "content" object from json, or returns null when that key or json is missing.
     */
    private JSONObject getContent(){
        try {
            if(content == null && json != null){
                return json.getJSONObject("content");
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
            return null;
        }

        return content;

    }

    public String getWatermark(){
        try {
            if(watermark == null && getContent() != null){
                // Reads from content on every call; a missing content or "watermark" key gives null.
                return getContent().getString(WATERMARK_TAG);
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
            return null;
        }

        return watermark;
    }

    public String getMessage(){
        try {
            if(message == null && getContent() != null){
                // A missing content or "message" key gives null.
                return getContent().getString(MESSAGE_TAG);
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
            return null;
        }

        return message;
    }
}
