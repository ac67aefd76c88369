/*
 * Posts one log entry in the background. Every pair of the error map, plus the log type, goes into
 * a JSON body that ApiRequest.open sends to the base API URL joined with the log path.
 */
package nl.obbetix.helpers;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import nl.obbetix.logging.UALogger;
import nl.obbetix.volvoniham.R;

import org.json.JSONObject;

/** Sends one error, warning or debug log to the log URL; the answer is not used. */
public class ErrorLogging extends AsyncTask<Void, Void, Void> {

	private static final String TAG = ErrorLogging.class.getName();

	private String url;
	private HashMap<String, String> error;
	private String logType;

	public ErrorLogging(Context context, HashMap<String, String> error, String logType) {
		this.url = context.getString(R.string.base_api_url) + context.getString(R.string.error_log_url);
		this.error = error;
		this.logType = logType;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, String> entry : error.entrySet()) {
				json.put(entry.getKey(), entry.getValue());
			}
			// Put after the map entries, so it replaces any type key the map carries.
			json.put("type", logType);
			HttpURLConnection connection = ApiRequest.open(url, json);
			// Asking for the status completes the request; its value is dropped, and any failure
			// is only logged.
			connection.getResponseCode();
			connection.disconnect();
		} catch (Exception e) {
			UALogger.logException(TAG, e);
		}
		return null;
	}
}
