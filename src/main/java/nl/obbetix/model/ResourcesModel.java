package nl.obbetix.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Iterator;

import nl.obbetix.downloaders.ApplicationImageDownloader;
import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model used to devide the different resources.
 * 
 * Works as an inteface between the API, the resources and the user of the
 * resources and keeps all API information up to date
 * 
 */
public class ResourcesModel {

	// RESOURCES
	public static final String RESOURCES_TAG = "resources";
	private final static String SPLASH = "splash";
	private final static String ICON = "icon";
	private final static String LOGO = "logo";
	private final static String BACKGROUND = "background";
	private final static String SPLASH_LOGO = "splash_logo";

	private static final String TAG = ResourcesModel.class.getName();

	private JSONObject json;

	private Context context;

	private SharedPreferences preferences;

	private SharedPreferences.Editor editor;

	protected ResourcesModel(Context context, JSONObject resourcesObject) {
		this.json = resourcesObject;
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();

	}

	/**
	 * Starts a download of the five images named in the API json; does nothing when the json is
	 * null. The caller's handler always receives the downloader's message, with obj cleared to
	 * null.
	 */
	protected void makeImagesFromApi(final Handler handler) {
		if (json != null) {
			HashMap<String, String> imgArray = new HashMap<String, String>();

			// Each key is read in its own try so that one missing key only drops that image and
			// the others are still downloaded.
			try {
				imgArray.put(SPLASH, json.getString(SPLASH));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			try {
				imgArray.put(ICON, json.getString(ICON));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			try {
				imgArray.put(LOGO, json.getString(LOGO));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			try {
				imgArray.put(BACKGROUND, json.getString(BACKGROUND));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			try {
				imgArray.put(SPLASH_LOGO, json.getString(SPLASH_LOGO));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}

			Handler imgHandler = new Handler(new Handler.Callback() {

				@SuppressWarnings("unchecked")
				@Override
				public boolean handleMessage(Message msg) {
					// Only arg1 == 1 is treated as success. The map from the downloader is then
					// stored under the same keys as the json, which the Drawable getters read
					// back.
					if (msg.arg1 == 1) {
						HashMap<String, String> map = (HashMap<String, String>) msg.obj;
						for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
							String key = iterator.next();
							editor.putString(key, map.get(key));
						}
						// commit() writes to disk synchronously on the handler's thread, so the
						// paths are stored before the caller is told about the result.
						editor.commit();
					}
					// The map is dropped before forwarding, so the caller only sees arg1 and never
					// the saved values.
					msg.obj = null;
					// The message is forwarded on the caller's handler whether or not the download
					// succeeded.
					handler.dispatchMessage(msg);
					return false;
				}
			});

			ApplicationImageDownloader imgDownloader = new ApplicationImageDownloader(context, imgHandler);
			imgDownloader.execute(imgArray);
		}
	}

	/**
	 * Returns the remote url from the API json, not the stored file. Returns an empty String when
	 * the key is missing or the json is null.
	 */
	public String getSplashUrl() {
		String splash = null;
		try {
			splash = json.getString(SPLASH);
		} catch (Exception e) {
			UALogger.logException(TAG, e);
			splash = "";
		}
		return splash;
	}

	public String getSplashLogoUrl() {
		String splashLogo = null;
		try {
			splashLogo = json.getString(SPLASH_LOGO);
		} catch (Exception e) {
			UALogger.logException(TAG, e);
			splashLogo = "";
		}
		return splashLogo;
	}

	public String getIconUrl() {
		String icon = null;
		try {
			icon = json.getString(ICON);
		} catch (Exception e) {
			UALogger.logException(TAG, e);
			icon = "";
		}
		return icon;
	}

	public String getLogoUrl() {
		String logo = null;
		try {
			logo = json.getString(LOGO);
		} catch (Exception e) {
			UALogger.logException(TAG, e);
			logo = "";
		}
		return logo;
	}

	public String getBGUrl() {
		String bg = null;
		try {
			bg = json.getString(BACKGROUND);
		} catch (Exception e) {
			UALogger.logException(TAG, e);
			bg = "";
		}
		return bg;
	}

	/**
	 * Retrieve the logo as Drawable from the devices saved images
	 * 
	 * @return Drawable of the logo if it is downloaded
	 */
	public Drawable getLogoDrawable() {
		// A null stored value means the image was never saved, and null is returned. Otherwise the
		// value is used as a file path, and createFromPath may still return null for a bad path.
		return (preferences.getString(LOGO, null) != null) ? Drawable.createFromPath(preferences.getString(LOGO, "")) : null;
	}

	/**
	 * Retrieve the icon as Drawable from the devices saved images
	 * 
	 * @return Drawable of the icon if it is downloaded
	 */
	public Drawable getIconDrawable() {
		return (preferences.getString(ICON, null) != null) ? Drawable.createFromPath(preferences.getString(ICON, "")) : null;
	}

	/**
	 * Retrieve the splash logo as Drawable from the devices saved images
	 * 
	 * @return Drawable of the splash logo if it is downloaded
	 */
	public Drawable getSplashLogoDrawable() {
		return (preferences.getString(SPLASH_LOGO, null) != null) ? Drawable.createFromPath(preferences.getString(SPLASH_LOGO, "")) : null;
	}

	/**
	 * Retrieve the splash as Drawable from the devices saved images
	 * 
	 * @return Drawable of the splash if it is downloaded
	 */
	public Drawable getSplashDrawable() {
		return (preferences.getString(SPLASH, null) != null) ? Drawable.createFromPath(preferences.getString(SPLASH, "")) : null;
	}

	/**
	 * Retrieve the background as Drawable from the devices saved images
	 * 
	 * @return Drawable of the background if it is downloaded
	 */
	public Drawable getBGDRawable() {
		return (preferences.getString(BACKGROUND, null) != null) ? Drawable.createFromPath(preferences.getString(BACKGROUND, "")) : null;
	}

}
