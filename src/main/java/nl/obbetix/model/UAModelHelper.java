package nl.obbetix.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Display;

import java.util.Locale;

import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.GCMRegistrationHelper;
import nl.obbetix.logging.UALogger;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UAModelHelper {
    
    public static final String API_LOCALE = "locale";
    public static final String API_PLATFORM = "platform";
    public static final String API_DIM = "dimensions";
    public static final String API_HEIGHT = "height";
    public static final String API_WIDTH = "width";

    private final static String TAG = UAModelHelper.class.getName();
    
    private Context context;
    private UAModel uaModel;
    
    /**
     * Takes the shared UAModel, so stored data from an earlier run is already visible here.
     */
    public UAModelHelper(Context context) {
        this.context = context;
        this.uaModel = UAModel.getInstance(context);
    }
    
    /**
     * Initialize starts the GCM registration process when the app uid is new,
     * afterwards the request is made to retrieve the core data from the app
     * servers. After the response the images and the language file are
     * downloaded and then the handler is called.
     * 
     * @param handler
     *            Is the handler to call once all data is retrieved from
     *            the server. The handler should check for the appropriate
     *            response code and make a new intent to an activity if
     *            needed.
     */
    public void initialize(final Handler handler, final String appUid) {
        // arg1 == 1 marks a successful registration. Whatever the outcome, the core data request
        // still follows, so a failed registration does not stop startup.
        Handler registrationHandler = new Handler(new Handler.Callback() {
            
            public boolean handleMessage(Message msg) {
                if (msg.arg1 == 1) {
                    // Store the device uid returned by the registration
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        String deviceUid = obj.getString(UAModel.DEVICE_UID);
                        uaModel.storeGcmDetails(deviceUid, appUid);
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                }
                // we need to do a request for the basic core data
                makeCoreData(handler, appUid);
                return false;
            }
        });
        String oldAppUid = null;
        if (uaModel != null && uaModel.hasBasicData()) {
            oldAppUid = uaModel.getAppUid();
        }
        // GCM registration is skipped only when stored data exists and was built for this same app
        // uid. First runs and changed uids register again.
        if (oldAppUid != null && oldAppUid.equals(appUid)) {
            // if the app uid already existed and it is the same as the new
            // application ID then we don't need to register for GCM.
            makeCoreData(handler, appUid);
        } else {
            new GCMRegistrationHelper(context, registrationHandler, appUid).checkRegistration();
        }
    }
    
    @SuppressLint("DefaultLocale")
    private void makeCoreData(final Handler handler, final String appUid) {
        // Chain order is core data, then images, then the language file, then the caller's
        // handler. The images step needs the resources section that storeData has just saved.
        Handler coreDataHandler = new Handler(new Handler.Callback() {

            public boolean handleMessage(Message msg) {

                if (msg.arg1 == 1) {

                    JSONObject obj = (JSONObject) msg.obj;
                    uaModel.storeData(obj);

                    // Clear any pending client card update, then download the images
                    try {
                        SharedPreferences sPref = context.getSharedPreferences("client-card-update", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sPref.edit();
                            
                        // The key is spelled clietncard-update-json and must match wherever the
                        // value is written. The value is blanked rather than removed.
                        if(sPref.contains("clietncard-update-json")
                                &&
                            !sPref.getString("clietncard-update-json", "").isEmpty()){
                            
                            editor.putString("clietncard-update-json", "");
                            editor.commit();
                        }
                        
                    } catch (NullPointerException ex){
                        UALogger.logException(TAG, ex);
                    }catch (Exception e) {
                        UALogger.logException(TAG, e);
                    }

                    makeImages(handler);
                } else if (msg.arg1 == 0) {
                    handler.dispatchMessage(msg);
                } else {
                    handler.dispatchMessage(msg);
                }
                return false;
            }
        });
        // The cast requires the helper to be built with an Activity context. Any other Context
        // throws a ClassCastException here.
        Display mDisplay = ((Activity) this.context).getWindowManager().getDefaultDisplay();
        int width = mDisplay.getWidth();
        int height = mDisplay.getHeight();
        JSONObject json = new JSONObject();
        JSONObject dim = new JSONObject();
        try {
            dim.put(API_WIDTH, width);
            dim.put(API_HEIGHT, height);
            json.put(UAModel.DEVICE_UID, uaModel.getDeviceUid());
            json.put(API_PLATFORM, UAModel.ANDROID_VERSION);
            json.put(API_DIM, dim);
            // The locale is sent as a lowercase language, an underscore and the country, for
            // example "nl_NL". An empty country yields "nl_".
            json.put(API_LOCALE, Locale.getDefault().getLanguage().toLowerCase() + "_"
                    + context.getResources().getConfiguration().locale.getCountry());
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        ApiRequest.makeRequestForResponse(false,
                context.getResources().getString(R.string.base_api_url)
                        + context.getResources().getString(R.string.api_url) + appUid,
                context, json, "basic", coreDataHandler);
    }
    
    private void makeImages(final Handler handler) {
        Handler imagesHandler = new Handler(new Handler.Callback() {
            
            public boolean handleMessage(Message msg) {
                if (msg.arg1 == 1) {
                    makeLanguageFile(handler);
                } else {
                    // On failure, obj is cleared so the caller never receives a partial model.
                    msg.obj = null;
                    handler.dispatchMessage(msg);
                }

                return false;
            }
        });
        
        // Throws a NullPointerException if the stored data has no resources section.
        uaModel.getResourcesModel().makeImagesFromApi(imagesHandler);
    }
    
    private void makeLanguageFile(final Handler handler) {
        Handler languageHandler = new Handler(new Handler.Callback() {
            
            public boolean handleMessage(Message msg) {
                if (msg.arg1 == 1) {
                    // On success the caller receives the UAModel itself in msg.obj.
                    msg.obj = uaModel;
                    handler.dispatchMessage(msg);
                } else {
                    msg.obj = null;
                    handler.dispatchMessage(msg);
                }

                return false;
            }
        });
        uaModel.getLanguage().makeLanguageStrings(uaModel.getLanguageDataUrl(), uaModel.getLanguageTimeStamp(),
                languageHandler);
    }
}
