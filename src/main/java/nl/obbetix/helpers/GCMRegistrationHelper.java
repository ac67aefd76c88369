/*
 * Makes sure the device holds a Google Cloud Messaging registration and reports it to the app's
 * device registration API. checkRegistration loads the sender id and default preferences and
 * confirms Google Play services are usable. It starts GoogleRegistrationTask when no key is stored
 * or the stored app version differs from the installed one. The task registers in the background
 * and schedules a new attempt every 30 seconds while registration fails; on success it puts the
 * key into the preference editor and posts device details through ApiRequest. checkRegistration
 * must run first, because the task uses the googleAppId and preferenceEditor fields that it sets.
 */
package nl.obbetix.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import nl.obbetix.logging.UALogger;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistrationHelper {
	
	// Logging tag
	private static final String TAG = GCMRegistrationHelper.class.getName();

	// Playservices error code
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Pause in milliseconds, 30 seconds, between failed registration attempts.
     */
    private static final long RETRY_DELAY = 30000;
    
    // Google ID
    public static final String GOOGLE_REGISTRATION_ID    	 = "registration_id";
    public static final String GCM_REGISTERED				 = "gcm_registered";
    public static final String REGISTERED_VERSION			 = "registered_version";
    /**
     * Same preference key as GOOGLE_REGISTRATION_ID, so both constants name one entry.
     */
    public static final String GOOGLE_REGISTRATERED_APP_ID   = "registration_id";
    
    // Device registration variables
    public static final String UA_APP_UID					 = "stored_app_uid";
    public static final String DEVICE_REGISTRATION_TOKEN	 = "token";
    public static final String DEVICE_REGISTRATION_APP_UID	 = "app_uid";
    public static final String DEVICE_REGISTRATION_MANU		 = "manufacturer";
    public static final String DEVICE_REGISTRATION_MODEL	 = "model";
    public static final String DEVICE_REGISTRATION_PLATFORM = "platform";
    public static final String DEVICE_REGISTRATION_VERSION  = "version";
    
    private String googleAppId;
    private String uaAppUid;

	// Basic parameters
    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferenceEditor;
	private Handler appUidHandler;
	
	/************************************************
	 * CONSTRUCTOR
	 ***********************************************/
    
	public GCMRegistrationHelper(Context tempContext, Handler tempAppUidHandler, String tempUaAppUid){
		context = tempContext;
		appUidHandler = tempAppUidHandler;
		uaAppUid = tempUaAppUid;
	}
	
	/**
	 * The context must be an Activity whenever Play services report a recoverable error, because
	 * checkPlayServices casts it to show the error dialog.
	 */
	public void checkRegistration(){

        // Retreive the google app ID
        googleAppId = context.getResources().getString(R.string.google_gcm_id);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferenceEditor = preferences.edit();

		if(checkPlayServices()){
			PackageInfo pInfo;
			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
				String oldVersion 	= preferences.getString(REGISTERED_VERSION,"");
				String gcmRegKey 	= preferences.getString(GOOGLE_REGISTRATION_ID, "");
				String currentVersion = pInfo.versionName;

                // If user doesnt contain a registration key or is not equal to the current version, get a new key
				if(gcmRegKey.isEmpty() || !oldVersion.equals(currentVersion)){
					new GoogleRegistrationTask().execute();
				}
				
				// The version is written to the editor only when none was stored; on a first run
				// the stored version is empty, so both the task and this write happen.
				if(oldVersion.length() == 0){
					preferenceEditor.putString(REGISTERED_VERSION,pInfo.versionName);
				}
			} catch (PackageManager.NameNotFoundException e) {
				UALogger.logException(TAG, e);
			}
		}
	}
	

	/************************************************
	 * GOOGLE PLAY APP CHECK
	 ***********************************************/
	
    /**
     * Check if there is a valid google play device
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false; only user-recoverable errors also show the
        // Play services dialog, with PLAY_SERVICES_RESOLUTION_REQUEST as its request code.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean toReturn = false;
        
        if (resultCode != ConnectionResult.SUCCESS) {
        	
        	// Device is supported but not configured correct
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        } else {
        	// Device is supported and configured correctly
            toReturn = true;
        }
        return toReturn;
    }
    

	/************************************************
	 * GET GOOGLE APP ID
	 ***********************************************/

    private class GoogleRegistrationTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String registrationId = null;
			// Registration blocks on the network, which is why it runs here and not in
			// checkRegistration; any exception leaves registrationId null.
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			try {
				registrationId = gcm.register(googleAppId);
			} catch (Exception ex) {
				UALogger.logException(TAG, ex);
			}
			
			// Registration failed, try again
			if(registrationId == null || registrationId.length() == 0){
				// The next try starts after a pause, so a device that cannot register, for example
				// offline, keeps retrying until registration succeeds without a loop of tasks.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						new GoogleRegistrationTask().execute();
					}
				}, RETRY_DELAY);
			}
			// A null or empty id still reaches onPostExecute, which then does nothing.
			return registrationId;
		}

		@Override
		protected void onPostExecute(String receivedGoogleKey) {
			if (receivedGoogleKey != null && receivedGoogleKey.length() > 0){

				// Store the gcm registration key
                preferenceEditor.putString(GOOGLE_REGISTRATION_ID, receivedGoogleKey);

				// Register device at ua database
				StringBuilder deviceRegUrl = new StringBuilder();
				// The endpoint is base_api_url followed by ua_device_reg_url, both read from
				// resources.
				deviceRegUrl.append(context.getResources().getString(R.string.base_api_url));
				deviceRegUrl.append(context.getResources().getString(R.string.ua_device_reg_url));
				JSONObject deviceData;
				try {
					deviceData = new JSONObject();

                    deviceData.put(DEVICE_REGISTRATION_APP_UID	, uaAppUid);
                    deviceData.put(DEVICE_REGISTRATION_MANU		, Build.MANUFACTURER);
                    deviceData.put(DEVICE_REGISTRATION_MODEL	, Build.MODEL);
                    deviceData.put(DEVICE_REGISTRATION_PLATFORM, "android");
                    // SDK_INT is sent as a number, for example 19, not as a version name.
                    deviceData.put(DEVICE_REGISTRATION_VERSION  , android.os.Build.VERSION.SDK_INT);
                    deviceData.put(DEVICE_REGISTRATION_TOKEN	, receivedGoogleKey);

					// Sent with basic security and the first flag false; appUidHandler is passed
					// on as the handler for this request's result.
					ApiRequest.makeRequestForResponse(false, deviceRegUrl.toString(), context, deviceData, "basic", appUidHandler);
				} catch (JSONException e) {
					UALogger.logException(TAG, e);
				}
			}
		}
	}
}
