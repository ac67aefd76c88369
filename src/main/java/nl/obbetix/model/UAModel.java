/*
 * Keeps the app's core configuration JSON as one shared instance, saving it as a string in a
 * private SharedPreferences file and parsing it back when the instance is first created. storeData
 * replaces the JSON, writes it to disk, then passes the vouchers and deals of the first clientcard
 * unit to UserVouchersAndDeals. The get*Model methods build a new sub-model from a named section
 * on each call. The scalar getters read single fields. JSON errors are logged and turned into
 * null, -1, false or "" rather than thrown. Device and registered app uids are kept under their
 * own preference keys next to the core data.
 */
package nl.obbetix.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import nl.obbetix.logging.UALogger;
import nl.obbetix.volvoniham.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UAModel is the data structure which holds the data and the
 * configuration for the current application.
 */
public class UAModel {

    private static final String UAMODEL_FILE_TAG = "ua_model_preferences";
    private static final String CORE_DATA_PREFS_TAG = "core_app_data";

    public static final String DEVICE_UID = "device_uid";

    /**
     * Keys into the core JSON; ANDROID_VERSION is the key inside the nested version object, and
     * UAModelHelper also sends it as the platform value.
     */
    public static final String APP_VERSION = "version";
    public static final String ANDROID_VERSION = "android";
    public static final String APP_NAME = "name";
    public static final String APP_PROXY = "proxy";
    public static final String APP_UID = "uid";
    public static final String APP_RELEASED = "released";
    public static final String APP_TIMESTAMP = "modified";
    public static final String APP_SLUG = "slug";

    private static final String UNITS_TAG = "units";
    /**
     * Preference key written by storeGcmDetails for the app uid that the device registration
     * belongs to.
     */
    private static final String REGISTERED_APP_UID = "ua_app_uid";

    private static final String LANGUAGE_OBJECT_TAG = "language";
    private static final String LANGUAGE_URL_TAG = "main";
    private static final String LANGUAGE_TIMESTAMP_TAG = "timestamp";

    private static final String CLIENTCARD_TAG = "clientcard";

    /**
     * Static, and set only by the constructor, which getInstance runs once; storeData and
     * storeGcmDetails share this one editor.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    private static UAModel uaModel;

    /**
     * Stays null until stored data is parsed or storeData is called; hasBasicData tests for this.
     */
    protected JSONObject jsonObj;
    protected Context context;

    private UAModel(Context context) {
        setContext(context);

        preferences = context.getSharedPreferences(UAMODEL_FILE_TAG,Context.MODE_PRIVATE);
        editor = preferences.edit();
        String jsonStr = preferences.getString(CORE_DATA_PREFS_TAG, "");
        // The "" default means nothing was stored yet, so jsonObj stays null; a string that fails
        // to parse also leaves it null.
        if (jsonStr.length() > 0) {
            try {
                jsonObj = new JSONObject(jsonStr);
            } catch (Exception e) {
                UALogger.logException("UAModel.class", e);
            }
        }

    }

    private void setContext(Context context) {
        this.context = context;
    }

    public void storeData(JSONObject json) {
        jsonObj = json;
        // Saved as one string under CORE_DATA_PREFS_TAG so the next start can rebuild jsonObj;
        // commit writes synchronously.
        editor.putString(CORE_DATA_PREFS_TAG, jsonObj.toString());
        editor.commit();

        // Now we have to store the vouchers and deals so we can request
        // overview of them
        initiateVouchersAndDeals(json);
    }

    /**
     * Walks the units in key order and stops at the first one whose type is clientcard. Any
     * missing key throws JSONException, which is logged and ends the whole walk. For example, a
     * unit with no "type" that comes before the clientcard unit stops the search, and no vouchers
     * or deals are set.
     */
    private void initiateVouchersAndDeals(JSONObject json) {
        try {
            JSONObject units = json.getJSONObject("units");
            Iterator<String> unitKeysIterator = units.keys();
            while (unitKeysIterator.hasNext()) {
                String unitKey = unitKeysIterator.next();
                JSONObject unit = units.getJSONObject(unitKey);
                if (unit.getString("type").equals(CLIENTCARD_TAG)) {
                    JSONObject content = unit.getJSONObject("content");
                    JSONObject vouchers = content.getJSONObject("vouchers");
                    JSONArray deals = content.getJSONArray("deals");
                    UserVouchersAndDeals uvnd = UserVouchersAndDeals
                            .getInstance(context);
                    uvnd.setVouchers(vouchers);
                    uvnd.setDeals(deals);
                    break;
                }
            }
        } catch (JSONException e) {
            UALogger.logException("UAModel.class", e);
        }
    }

    /**
     * If the device UID or Project UID changed after the initiation of the data
     * the new data should be updated to the shared preferences for later reuse
     * of the code in the application.
     * 
     * @param deviceUid
     * @param projectUid
     */
    protected void storeGcmDetails(String deviceUid, String projectUid) {
        // Goes to the same preferences file as the core data; getDeviceUid reads DEVICE_UID back.
        editor.putString(DEVICE_UID, deviceUid);
        editor.putString(REGISTERED_APP_UID, projectUid);
        editor.commit();
    }

    /**
     * Built lazily on first use; the context passed on later calls is ignored, and the instance
     * keeps the first one.
     */
    public static UAModel getInstance(Context context) {
        if (uaModel == null) {
            uaModel = new UAModel(context);
        }
        return uaModel;
    }
    
    public boolean hasBasicData() {
        // True once data has been loaded from preferences or set by storeData.
        return jsonObj != null && jsonObj.toString().length() > 0;
    }
    
    public UALanguage getLanguage() {
        return UALanguage.getInstance(this.context);
        
    }
    
    /**
     * This and the following get*Model methods return a new object on each call. They return null
     * when no data is loaded or when the named section is missing or is not an object.
     */
    public UnitModelManager getUnitModelManager() {
        if (jsonObj != null) {
            try {
                return new UnitModelManager(this.context, jsonObj.getJSONObject(UNITS_TAG));
            } catch (JSONException e) {
                UALogger.logException("UAModel.class", e);
            }
        }
        return null;
    }
    
    public ColorSchemeModel getColorSchemeModel() {
        if (jsonObj != null) {
            try {
                return new ColorSchemeModel(this.context, jsonObj.getJSONObject("colorscheme"));
            } catch (JSONException e) {
                UALogger.logException("UAModel.class", e);
            }
        }
        return null;
    }
    
    public ResourcesModel getResourcesModel() {
        if (jsonObj != null) {
            try {
                return new ResourcesModel(this.context, jsonObj.getJSONObject("resources"));
            } catch (JSONException e) {
                UALogger.logException("UAModel.class", e);
            }
        }
        return null; 
    }
    
    public KeysModel getKeysModel() {
        if (jsonObj != null) {
            try {
                return new KeysModel(this.context, jsonObj.getJSONObject("keys"));
            } catch (JSONException e) {
                UALogger.logException("UAModel.class", e);
            }
        }
        return null; 
    }
    
    public FeaturesModel getFeaturesModel() {
        if (jsonObj != null) {
            try {
                return new FeaturesModel(this.context, jsonObj.getJSONObject("features"));
            } catch (JSONException e) {
                UALogger.logException("UAModel.class", e);
            }
        }
        return null;
    }
    
    public ShareModel getShareModel() {
        if (jsonObj != null) {
            try {
                return new ShareModel(this.context, jsonObj.getJSONObject("share"));
            } catch (JSONException e) {
                UALogger.logException("UAModel.class", e);
            }
        }
        return null;
    }
    
    public SettingsModel getSettingsModel() {
        if (jsonObj != null) {
            try {
                // SettingsModel takes only its JSON section, and its key comes from SettingsModel
                // itself.
                return new SettingsModel(jsonObj.getJSONObject(SettingsModel.SETTINGS_TAG));
            } catch (JSONException e) {
                UALogger.logException("UAModel.class", e);
            }
        }
        return null;
    }
    
    /**
     * Expects loaded data. Returns -1 when the language object or its timestamp is missing or not
     * numeric.
     */
    protected long getLanguageTimeStamp() {
        long ret = -1;
        try {
            ret = jsonObj.getJSONObject(LANGUAGE_OBJECT_TAG).getLong(LANGUAGE_TIMESTAMP_TAG);
        } catch (JSONException e) {
            UALogger.logException("UAModel.class", e);
        }
        return ret;
    }
    
    protected String getLanguageDataUrl() {
        String ret = null;
        try {
            // The URL is base_api_url, then dictionary_url, then the app uid. For example, "B",
            // "D/" and uid "42" give "BD/42". Returns null when the uid is missing.
            ret = context.getResources().getString(R.string.base_api_url)
                    + context.getResources().getString(R.string.dictionary_url) + jsonObj.getString(APP_UID);
        } catch (JSONException e) {
            UALogger.logException("UAModel.class", e);
        }
        return ret;
    }
    
    public String getDeviceUid() {
        // Returns "" until storeGcmDetails has saved a device uid.
        return preferences.getString(DEVICE_UID, "");
    }
    
    public long getAppTimestamp() {
        try {
            // The has() check returns -1 for an absent key without logging. The value is read with
            // getInt and widened to long.
            if (jsonObj.has(APP_TIMESTAMP)) {
                return jsonObj.getInt(APP_TIMESTAMP);
            }
        } catch (JSONException e) {
            UALogger.logException("UAModel.class", e);                    
        }
        return -1;
    }
    
    public String getSlug() {
        try {
            // Returns "" when the slug is absent or is not a string.
            if (jsonObj.has(APP_SLUG)) {
                return jsonObj.getString(APP_SLUG);
            }
        } catch (JSONException e) {
            UALogger.logException(UAModel.class.getName(), e);                    
        }
        return "";
    }
    
    public String getVersion() {
        String ret = null;
        try {
            // Expects the shape {"version":{"android":"..."}}. Returns null if either level is
            // missing.
            ret = jsonObj.getJSONObject(APP_VERSION).getString(ANDROID_VERSION);
        } catch (JSONException e) {
            UALogger.logException("UAModel.class", e);
        }
        return ret;
    }
    
    public String getProxyUrl() {
        String ret = null;
        try {
            ret = jsonObj.getString(APP_PROXY);
        } catch (JSONException e) {
            UALogger.logException("UAModel.class", e);
        }
        return ret;
    }
    
    public String getAppUid() {
        String ret = null;
        try {
            ret = jsonObj.getString(APP_UID);
        } catch (JSONException e) {
            UALogger.logException("UAModel.class", e);
        }
        return ret;
    }
    
    public String getAppName() {
        String ret = null;
        try {
            ret = jsonObj.getString(APP_NAME);
        } catch (JSONException e) {
            UALogger.logException("UAModel.class", e);
        }
        return ret;
    }
    
    public boolean isAppReleased() {
        boolean ret = false;
        try {
            // Returns false when the flag is missing or cannot be read as a boolean.
            ret = jsonObj.getBoolean(APP_RELEASED);
        } catch (JSONException e) {
            UALogger.logException("UAModel.class", e);
        }
        return ret;
    }
}
