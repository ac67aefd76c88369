package nl.obbetix.helpers;

import android.content.Context;
import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
			json.put("type", logType);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(json.toString().getBytes("UTF-8"));
			out.close();
			connection.getResponseCode();
			connection.disconnect();
		} catch (Exception e) {
			UALogger.logException(TAG, e);
		}
		return null;
	}
}
