/*
 * Keeps the app instances from an API response in default SharedPreferences, stored as one JSON
 * string under CORP_OBJECT_TAG, where each instance carries a boolean "selected" flag.
 * makeAppsFromApi sends the request; its callback passes the response JSON to makeAppsHelper,
 * which carries the previous selection over, stores the whole object and returns AppInstanceModel
 * objects. The reader methods re-parse the stored string on every call, and the selection setters
 * rewrite the whole string. That string is the only state shared between the methods.
 */
package nl.obbetix.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.logging.UALogger;
import nl.obbetix.volvoniham.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInstanceHelper {
	/**
	 * Key of the instances array inside the enterprise object, used both for the API response and
	 * for the stored copy.
	 */
	protected final static String APP_ARRAY_TAG = "instances";
	/**
	 * Preference key for the whole enterprise object; every read and write of stored instances in
	 * this class goes through it.
	 */
	private final static String CORP_OBJECT_TAG = "enterprise_json_object";
	private final static String TAG = AppInstanceHelper.class.getName();
	
	private AppInstanceHelper() {
		// only static helper functions
	}


	/**
	 * Read-only snapshot of one instance object: a change of selection has to go through the
	 * helper's preference methods, because a model never writes back.
	 */
	public static class AppInstanceModel {
		protected final static String APP_SELECTION_TAG = "selected",
									   APP_UID_TAG = "uid";

		private final static String APP_NAME_TAG = "name";
		
		private boolean isSelected;
		private String appName, appUid, jsonString;
		
		/**
		 * Absent or JSON-null fields fall back to false or null. A selected value that can't be
		 * read as a boolean throws; the error is logged, and name and uid then stay null because
		 * they are read afterwards.
		 */
		protected AppInstanceModel(JSONObject appInstance) {
			jsonString = appInstance.toString();
			try {
				
				this.isSelected = !appInstance.isNull(AppInstanceHelper.AppInstanceModel.APP_SELECTION_TAG) ? appInstance.getBoolean(AppInstanceHelper.AppInstanceModel.APP_SELECTION_TAG) : false;
				this.appName = !appInstance.isNull(AppInstanceHelper.AppInstanceModel.APP_NAME_TAG) ? appInstance.getString(AppInstanceHelper.AppInstanceModel.APP_NAME_TAG) : null;
				this.appUid = !appInstance.isNull(AppInstanceHelper.AppInstanceModel.APP_UID_TAG) ? appInstance.getString(AppInstanceHelper.AppInstanceModel.APP_UID_TAG) : null;
			} catch (JSONException e) {
				UALogger.logException(AppInstanceHelper.TAG, e);
			}
		}
		
		public String getAppUid() {
			return this.appUid;
		}
		
		public String getCorporationName() {
			return this.appName;
		}

		public boolean isSelected() {
			return this.isSelected;
		}
		
		protected String getJsonString() {
			return this.jsonString;
		}
	}
	
	/**
	 * Order matters: the old selection is read before the new object overwrites the stored one, so
	 * a refresh keeps the chosen instance selected.
	 */
	private static ArrayList<AppInstanceModel> makeAppsHelper(Context context, JSONObject enterpriseJson) {
		ArrayList<AppInstanceModel> entrAppInstances = new ArrayList<AppInstanceHelper.AppInstanceModel>();
		
		// Check for selected app
		AppInstanceModel selectedApp = AppInstanceHelper.getSelectedApp(context);
		// With no previous selection this default is compared against each instance uid below.
		String selectedAppUid = new String();
		if (selectedApp != null) 
			selectedAppUid = AppInstanceHelper.getSelectedApp(context).getAppUid();
		
		try {
			JSONArray appInstancesJsonArray = enterpriseJson.getJSONArray(AppInstanceHelper.APP_ARRAY_TAG);

			for (int i = 0; i < appInstancesJsonArray.length(); i++) {
				JSONObject appJSONObject = appInstancesJsonArray.getJSONObject(i);

				// Example: previously selected uid "b" and response uids a, b, c give flags false,
				// true, false. An instance without a uid makes get throw, which ends the loop and
				// skips the write below. The flags are put on the response objects themselves, so
				// the stored copy carries them.
				if (appJSONObject.get(AppInstanceHelper.AppInstanceModel.APP_UID_TAG).equals(selectedAppUid)) {
					appJSONObject.put(AppInstanceModel.APP_SELECTION_TAG, true);
				} else {
					appJSONObject.put(AppInstanceModel.APP_SELECTION_TAG, false);
				}
				
				entrAppInstances.add(new AppInstanceModel(appJSONObject));
			}
			
			SharedPreferences mPrefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefsEdit = mPrefs.edit();

			// The stored object is replaced whole, so flags from the old copy survive only through
			// the uid match in the loop above.
			if (mPrefs.contains(AppInstanceHelper.CORP_OBJECT_TAG)) {
				prefsEdit.remove(AppInstanceHelper.CORP_OBJECT_TAG);
				prefsEdit.commit();
			}

			prefsEdit.putString(AppInstanceHelper.CORP_OBJECT_TAG,
					enterpriseJson.toString());
			prefsEdit.commit();
		} catch (JSONException e) {
			UALogger.logException(AppInstanceHelper.TAG, e);
		}

		// This runs after the write because setSelectedApp re-reads the stored string. The models
		// in the returned list were built earlier, so their isSelected does not reflect this flag.
		if (entrAppInstances.size() == 1) {
			AppInstanceHelper.setSelectedApp(context, 0);
		}

		return entrAppInstances;
	}

	/**
	 * The URL is plain concatenation of three string resources, so any separators must be part of
	 * the resources themselves.
	 */
	public static void makeAppsFromApi(final Context context, final Handler handler) {
		// The Handler binds to the calling thread's Looper, so this must be called on a thread
		// that has one; the parsing and preference writes run on that thread.
		Handler appsHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				// When arg1 is 1, msg.obj must be the response JSONObject, and it is swapped for
				// the parsed ArrayList. Any other arg1 passes the message on unchanged.
				if (msg.arg1 == 1) {
					ArrayList<AppInstanceModel> entrAppInstances = AppInstanceHelper.makeAppsHelper(context, (JSONObject) msg.obj);
					msg.obj = entrAppInstances;
				}
				if (handler != null) {
					// dispatchMessage runs the caller's handler right away on this thread instead
					// of queueing it; a null handler just drops the result.
					handler.dispatchMessage(msg);
				}
				// Returning false lets this Handler also run its own handleMessage, which does
				// nothing for a plain Handler.
				return false;
			}
		});
		
		String baseUrl = context.getResources().getString(R.string.base_api_url);
		String appUrl = context.getResources().getString(R.string.app_get_url);
		String appUid = context.getResources().getString(R.string.app_uid);
		JSONObject requestData= new JSONObject();
		
		ApiRequest.makeRequestForResponse(
				false,
				baseUrl + appUrl + appUid,
				context,
				requestData,
                "basic",
				appsHandler);
	}

	/**
	 * Returns an empty list when nothing is stored. A parse error partway through the array
	 * returns the instances read up to that point.
	 */
	public static ArrayList<AppInstanceModel> getAppsFromPreferences(Context context) {
		ArrayList<AppInstanceModel> entrAppInstances = new ArrayList<AppInstanceHelper.AppInstanceModel>();
		try {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String appsJsonString = mPrefs.getString(CORP_OBJECT_TAG, null);

			JSONObject enterpriseJson;
			if (appsJsonString != null) {
				enterpriseJson = new JSONObject(appsJsonString);
				JSONArray appInstancesJsonArray = enterpriseJson.getJSONArray(AppInstanceHelper.APP_ARRAY_TAG);

				for (int i = 0; i < appInstancesJsonArray.length(); i++) {
					JSONObject appJSONObject = appInstancesJsonArray.getJSONObject(i);

					entrAppInstances.add(new AppInstanceModel(appJSONObject));
				}
			}
		} catch (JSONException e) {
			UALogger.logException(AppInstanceHelper.TAG, e);
		}

		return entrAppInstances;
	}

	/**
	 * The first instance flagged selected wins. Returns null when nothing is stored, none is
	 * flagged, or parsing fails.
	 */
	public static AppInstanceModel getSelectedApp(Context context) {
		AppInstanceModel selectedApp = null;

		try {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String appsJsonString = mPrefs.getString(CORP_OBJECT_TAG, null);

			if (appsJsonString != null) {
				JSONObject enterpriseJson = new JSONObject(appsJsonString);
				JSONArray appInstancesJsonArray = enterpriseJson.getJSONArray(AppInstanceHelper.APP_ARRAY_TAG);

				for (int i = 0; i < appInstancesJsonArray.length(); i++) {
					JSONObject appJSONObject = appInstancesJsonArray.getJSONObject(i);

					AppInstanceModel appModel = new AppInstanceModel(appJSONObject);
					if (appModel.isSelected) {
						selectedApp = appModel;
						break;
					}
				}
			}
		} catch (JSONException e) {
			UALogger.logException(AppInstanceHelper.TAG, e);
		}

		return selectedApp;
	}

	/**
	 * Instances are matched by uid alone; other fields play no part.
	 */
	public static boolean containsApp(AppInstanceModel app, Context context) {
		boolean contains = false;
		ArrayList<AppInstanceModel> app_instances = AppInstanceHelper.getAppsFromPreferences(context);

		for (AppInstanceModel appModel : app_instances) {
			if (appModel.getAppUid().equals(app.getAppUid())) {
				contains = true;
				break;
			}
		}

		return contains;
	}

	/**
	 * Returns false if the uid isn't stored or the final commit fails. With duplicate uids, the
	 * first one in stored order is selected.
	 */
	public static boolean setSelected(AppInstanceModel appToSelect, Context context) {
		boolean success = false;
		ArrayList<AppInstanceModel> app_instances = AppInstanceHelper.getAppsFromPreferences(context);
		for (int i = 0; i < app_instances.size(); i++) {
			if (app_instances.get(i).getAppUid().equals(appToSelect.getAppUid())) {
				// The index is valid for setSelectedApp because getAppsFromPreferences keeps the
				// stored array order and setSelectedApp walks that same array.
				success = AppInstanceHelper.setSelectedApp(context, i);
				break;
			}
		}
		return success;
	}
	
	/**
	 * Requires a stored enterprise object; with none, parsing the empty default throws and the
	 * method returns false. An index outside the array leaves every entry unselected.
	 */
	public static boolean setSelectedApp(Context context, int appIndexToSelect) {
		boolean success = false;
		
		try {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String appsJsonString = mPrefs.getString(CORP_OBJECT_TAG, "");
			JSONObject enterpriseJson = new JSONObject(appsJsonString);
			
			JSONArray appInstancesJsonArray = enterpriseJson.getJSONArray(AppInstanceHelper.APP_ARRAY_TAG);
			
			for (int i = 0; i < appInstancesJsonArray.length(); i++) {
				
				// For an index in range exactly one flag ends up true; for example, index 1 of 3
				// gives false, true, false.
				if (i == appIndexToSelect) {
					appInstancesJsonArray.getJSONObject(i).remove(AppInstanceModel.APP_SELECTION_TAG);
					appInstancesJsonArray.getJSONObject(i).put(AppInstanceModel.APP_SELECTION_TAG, true);
				} else {
					appInstancesJsonArray.getJSONObject(i).remove(AppInstanceModel.APP_SELECTION_TAG);
					appInstancesJsonArray.getJSONObject(i).put(AppInstanceModel.APP_SELECTION_TAG, false);
				}
			}
			
			SharedPreferences.Editor prefsEdit = mPrefs.edit();
			prefsEdit.remove(AppInstanceHelper.CORP_OBJECT_TAG);
			prefsEdit.commit();
			prefsEdit.putString(AppInstanceHelper.CORP_OBJECT_TAG, enterpriseJson.toString());
			// Only the final commit decides the return value.
			success = prefsEdit.commit();
		} catch (JSONException e) {
			UALogger.logException(AppInstanceHelper.TAG, e);
		}
		
		return success;
		
	}
	
	/**
	 * Clears the flag on every stored app; with nothing stored the JSON parse of the empty default
	 * throws and nothing changes.
	 */
	public static void removeAppSelection(Context context) {
		
		try {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String appsJsonString = mPrefs.getString(CORP_OBJECT_TAG, "");
			JSONObject enterpriseJson = new JSONObject(appsJsonString);
			
			JSONArray appInstancesJsonArray = enterpriseJson.getJSONArray(AppInstanceHelper.APP_ARRAY_TAG);
			
			// Afterwards getSelectedApp returns null, and the next makeAppsHelper marks nothing as
			// selected unless exactly one instance is returned.
			for (int i = 0; i < appInstancesJsonArray.length(); i++) {
				
				appInstancesJsonArray.getJSONObject(i).remove(AppInstanceModel.APP_SELECTION_TAG);
				appInstancesJsonArray.getJSONObject(i).put(AppInstanceModel.APP_SELECTION_TAG, false);
			}
			
			SharedPreferences.Editor prefsEdit = mPrefs.edit();
			prefsEdit.remove(AppInstanceHelper.CORP_OBJECT_TAG);
			prefsEdit.commit();
			prefsEdit.putString(AppInstanceHelper.CORP_OBJECT_TAG, enterpriseJson.toString());
			prefsEdit.commit();
		} catch (JSONException e) {
			UALogger.logException(AppInstanceHelper.TAG, e);
		}
	}

}
