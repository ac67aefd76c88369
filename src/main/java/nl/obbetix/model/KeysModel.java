/*
 * Wraps a keys JSON object and returns its google and facebook strings, giving an empty string
 * plus a debug-only log when a key is absent.
 */
package nl.obbetix.model;

import android.content.Context;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class KeysModel {
	public final static String KEYS_TAG = "keys";
	private final static String GOOGLE_TAG = "google",
								FACEBOOK_TAG = "facebook";
	
	private JSONObject json;
	private Context context;

	public KeysModel(Context context, JSONObject shareObject) {
		this.context = context;
		this.json = shareObject;
	}
	
	public String getGoogleKey() {
		String key;
		try {
			// Returns the value under "google"; an absent key throws, and the catch turns that
			// into an empty string.
			key = this.json.getString(GOOGLE_TAG);
		} catch (JSONException e) {
			UALogger.logException("KeysModel.class", e);
			key = "";
		}
		
		return key;
	}
	
	public String getFacebookKey() {
		String key;
		try {
			key = this.json.getString(FACEBOOK_TAG);
		} catch (JSONException e) {
			UALogger.logException("KeysModel.class", e);
			key = "";
		}
		
		return key;
	}

}
