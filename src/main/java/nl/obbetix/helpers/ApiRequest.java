/*
 * Runs one HTTP call as an AsyncTask and turns its answer into a Message for the caller's Handler.
 * The static makeRequestForResponse methods build and execute a task. onPreExecute may show a
 * progress dialog, doInBackground connects through open and reads the body with readAll, and
 * onPostExecute closes the dialog and dispatches the result. A JSON answer that holds an error
 * field is wrapped in ApiError. open and readAll are also called on their own by ErrorLogging and
 * JSONParser.
 */
package nl.obbetix.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON body to the API off the main thread and reports to the caller's Handler: arg1 is 1
 * with the JSON in obj on success, 0 with an ApiError when the server answers an error object, or
 * -1 with no obj when the call failed.
 */
public class ApiRequest extends AsyncTask<Void, Void, Object> {

	private static final String TAG = "ApiRequest.class";

	private ProgressDialog progDailog;
	private String url;
	private JSONObject body;
	private Context context;
	private Handler handler;
	private boolean showProgress;

	ApiRequest(boolean showProgress, String url, Context context, JSONObject body, Handler handler) {
		this.showProgress = showProgress;
		this.url = url;
		this.context = context;
		this.body = body;
		this.handler = handler;
	}

	public static void makeRequestForResponse(String url, Context context, JSONObject body, String security, Handler handler) {
		makeRequestForResponse(false, url, context, body, security, handler);
	}

	public static void makeRequestForResponse(boolean showProgress, String url, Context context, JSONObject body, String security, Handler handler) {
		// A null body becomes an empty JSON object, so these calls always POST; only a null passed
		// straight to the constructor makes a GET.
		new ApiRequest(showProgress, url, context, body == null ? new JSONObject() : body, handler).execute();
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			progDailog = ProgressDialog.show(context, null, null, true, false);
		}
	}

	@Override
	protected Object doInBackground(Void... params) {
		try {
			HttpURLConnection connection = open(url, body);
			int status = connection.getResponseCode();
			// Statuses from 400 up are read from the error stream, so a server's error body can
			// still become an ApiError.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			JSONObject json = new JSONObject(readAll(in));
			return json.has(ApiError.ERROR_TAG) ? new ApiError(json) : json;
		} catch (IOException e) {
			UALogger.logException(TAG, e);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		// Reached on a network or parse failure; onPostExecute turns this null into arg1 -1.
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (progDailog != null && progDailog.isShowing()) {
			try {
				// Dismiss can throw when the dialog's window is already detached; that is only
				// logged, so the handler still gets the result.
				progDailog.dismiss();
			} catch (IllegalArgumentException e) {
				UALogger.logException(TAG, e);
			}
		}
		Message msg = new Message();
		msg.obj = result;
		msg.arg1 = result instanceof JSONObject ? 1 : result instanceof ApiError ? 0 : -1;
		// dispatchMessage runs the handler at once on the main thread instead of queueing the
		// message.
		handler.dispatchMessage(msg);
	}

	/** Opens the URL; a body is POSTed as JSON, without one it is a GET. */
	static HttpURLConnection open(String url, JSONObject body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		return connection;
	}

	static String readAll(InputStream in) throws IOException {
		if (in == null) {
			// A connection may give no error stream; this is reported as an IOException so that
			// doInBackground ends with null.
			throw new IOException("no answer");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/*****************************************************
	 *	ERROR OBJECT
	 *****************************************************/

	public static class ApiError {
		private static final String TAG = "ApiRequest.ApiError";
		static final String ERROR_TAG = "error";
		private static final String MESSAGE_TAG = "message";
		private static final String KEY_TAG = "key";
		private static final String DATA_TAG = "data";

		private JSONObject json;

		public ApiError(JSONObject response) {
			// Keeps only the nested error object; when error is not an object, the empty one keeps
			// the getters from failing.
			json = response.optJSONObject(ERROR_TAG);
			if (json == null) {
				json = new JSONObject();
			}
		}

		public String getErrorMessage() {
			return json.optString(MESSAGE_TAG, "");
		}

		public String getKey() {
			// isNull is true for a missing key as well as for a JSON null, so both read as the
			// text null.
			return json.isNull(KEY_TAG) ? "null" : json.optString(KEY_TAG);
		}

		public JSONArray getDataArray() {
			return json.optJSONArray(DATA_TAG);
		}
	}
}
