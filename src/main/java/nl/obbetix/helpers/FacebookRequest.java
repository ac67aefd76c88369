/*
 * Fetches a JSON object from a URL off the UI thread and reports the outcome to a caller-supplied
 * Handler. MakeRequestForResponse creates a task and starts it. doInBackground reads the URL
 * through JSONParser.fetchDataFromUrl and turns any IO or JSON failure into a logged null.
 * onPostExecute then runs on the UI thread, dismisses the progress dialog when one is set, and
 * dispatches a result Message. The inner ApiError reads fields from the "error" object of a
 * response.
 */
package nl.obbetix.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRequest extends AsyncTask <JSONObject, Void, JSONObject> {

	/**
	 * Request for posts from facebook
	 * */
	
	// Contact types
	public static final String CONTACT_TYPE_NEWSLETTER = "newsletter request";
	public static final String CONTACT_TYPE_PUSH_NOTIFICATIONS = "type_pushNotif";
	public static final String CONTACT_TYPE_TOGGLE_NOTIFICATIONS = "type_toggleNotif";
	
	// Security types
	public static final String SECURITY_BASIC = "basic";
	public static final String SECURITY_NONE = "";
	
	public static final String SUCCESS = "success";
	
	// Request tag
	private static final String TAG = "ApiRequest.class";

	// Progress dialog, dismissed when the request has finished
	private ProgressDialog progDailog;
	
	// Request parameters
	private String url;
	private String security;
	
	// Basic parameters
	private Context context;
	private Handler handler;
	
	// Decide if the spinner should be running or not
	private boolean showProgress;
	
	// Default constructor
	private FacebookRequest(String tempUrl, Handler tempHandler){
		handler = tempHandler;
		url = tempUrl;
	}
	
	// Make a non proxy api call for data, based of the entered url
	public static void MakeRequestForResponse(String tempUrl, Handler tempHandler){
		FacebookRequest request = new FacebookRequest(tempUrl, tempHandler);
		// No parameters are passed; doInBackground ignores them and reads the url field instead.
		request.execute(new JSONObject[]{});
	}
	
	@Override
	protected JSONObject doInBackground(JSONObject... arg0) {
		try {
			return JSONParser.fetchDataFromUrl(url);
		} catch (IOException e) {
			UALogger.logException(TAG, e);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		// Reached only after an IO or JSON exception was caught; the null marks failure for
		// onPostExecute.
		return null;
	}
	
	protected void onPostExecute(JSONObject json) {
		if(progDailog != null)
			progDailog.dismiss();
		
		// On success arg1 is 1 and obj holds the JSONObject; on failure arg1 is -1 and obj stays
		// null, so receivers must test arg1 before casting obj.
		Message msg = new Message();
		if(json != null){
			msg.arg1 = 1;
			msg.obj = json;
		}else{
			msg.arg1 = -1;
		}
		
		// dispatchMessage runs the handler's callback at once on this UI thread instead of queuing
		// the message.
		handler.dispatchMessage(msg);
	    
		super.onPostExecute(json);
	}
	


	/*****************************************************
	 *	ERROR OBJECT
	 *****************************************************/
	
	public class ApiError {
		// Tags for the data
		private static final String TAG = "ApiRequest.ApiError";
		private static final String ERROR_TAG 	 = "error";
		private static final String MESSAGE_TAG  = "message";
		
		// Error object tags
		private static final String KEY_TAG     = "message";
		private static final String DATA_TAG    = "message";
		
		// Json data 
		private JSONObject json;
		
		// Private constructor
		private ApiError(JSONObject data){
			try {
				json = data.getJSONObject(ERROR_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
		
		/**
		 * Each getter logs and returns null when its key is missing or holds a value of another
		 * type.
		 */
		public String getErrorMessage(){
			String toReturn = null;
			try {
				toReturn = json.getString(MESSAGE_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			return toReturn;
		}
		
		public String getKey(){
			String toReturn = null;
			try {
				toReturn = json.getString(KEY_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			return toReturn;
		}
		
		public JSONObject getDataObj(){
			JSONObject toReturn = null;
			try {
				toReturn = json.getJSONObject(DATA_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			return toReturn;
		}
	}
}
