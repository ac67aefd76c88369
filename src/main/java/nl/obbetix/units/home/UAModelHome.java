/*
 * Builds the home screen model from unit JSON. On construction it reads the portrait and landscape
 * image URLs under content.image, deletes the image files stored before, and runs the image
 * downloader, waiting until the task ends. The downloader reports local file paths through a
 * handler that writes them into the default shared preferences under the same "portrait" and
 * "landscape" keys, and getHomeImagePortrait and getHomeImageLandscape later read those keys back.
 * The other getters read the title, ribbon settings and deals straight from the JSON, log any
 * error and return a default.
 */
package nl.obbetix.units.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import nl.obbetix.downloaders.ApplicationImageDownloader;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;
import nl.obbetix.model.deals.DealManager;
import nl.obbetix.model.deals.ModelDealItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAModelHome extends UnitItem {
	private static final String TAG = UAModelHome.class.getName();
	private static final String HOMEMODEL_NAME = "name";
	private static final String HOMEMODEL_CONTENT_TAG = "content";
	private static final String HOMEMODEL_DEALS_TAG = "deals";
	private static final String HOMEMODEL_RIBBON_TAG = "ribbon";
	private static final String HOMEMODEL_RIBBON_ALPHA_TAG = "alpha";
	private static final String HOMEMODEL_RIBBON_OFFSET_TAG = "offset";
	private static final String HOMEMODEL_RIBBON_ACTIVE_TAG = "active";
	private static final String CONTENT_IMAGE_TAG = "image";
	private static final String HOME_IMAGE_PORT_TAG = "portrait";
	private static final String HOME_IMAGE_LAND_TAG = "landscape";

	public UAModelHome(Context context, String jsonData) {
		super(context, jsonData);
		// LOAD DATA
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		// With no JSON nothing is downloaded, and the image paths stored before stay untouched.
		if (getJsonData() != null) {
			HashMap<String, String> imageUrls = new HashMap<String, String>();
			// If a key is missing, the map keeps only what was put before the failure (portrait is
			// read first), yet the old images are still deleted and the download still runs.
			try {
				JSONObject images = getJsonData()
						.getJSONObject(HOMEMODEL_CONTENT_TAG)
						.getJSONObject(CONTENT_IMAGE_TAG);
                imageUrls.put(HOME_IMAGE_PORT_TAG, images.getString(HOME_IMAGE_PORT_TAG));
                imageUrls.put(HOME_IMAGE_LAND_TAG, images.getString(HOME_IMAGE_LAND_TAG));
			} catch (JSONException e) {				
				UALogger.logException(TAG, e);
			}
			// Stores the local paths of the downloaded images
			Handler imgHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (msg.arg1 == 1) {
						SharedPreferences.Editor editor = preferences.edit();
						HashMap<String, String> imgMap = (HashMap<String, String>) msg.obj;
						Iterator<String> keyIt = imgMap.keySet().iterator();
						while (keyIt.hasNext()) {
							String key = keyIt.next();
							editor.putString(key, imgMap.get(key));
						}
						editor.commit();
					}
					return false;
				}
			});
			// DOWNLOAD IMAGES
			try {
				// Old files are removed before the new download starts, and get() makes the
				// constructor block until the download task has finished.
				deleteImages();
				new ApplicationImageDownloader(context, imgHandler).execute(
						imageUrls).get();
			} catch (InterruptedException e) {
				UALogger.logException(TAG, e);				
			} catch (ExecutionException e) {
				UALogger.logException(TAG, e);				
			}
		}
	}
    /**
     * A file path is only read when its key exists, and both key removals are saved in a single
     * commit.
     */
    private void deleteImages(){
        SharedPreferences preferences = PreferenceManager
                                        .getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();
        if(preferences.contains(HOME_IMAGE_LAND_TAG)){
            File fileLandscape = new File(preferences.getString(HOME_IMAGE_LAND_TAG, null));
            fileLandscape.delete();
            editor.remove(HOME_IMAGE_LAND_TAG);
        }
        if(preferences.contains(HOME_IMAGE_PORT_TAG)){
            File filePortrait = new File(preferences.getString(HOME_IMAGE_PORT_TAG, null));
            filePortrait.delete();
            editor.remove(HOME_IMAGE_PORT_TAG);
        }
        editor.commit();
    }

	/**
	 * Returns null when there are no deals or parsing fails; otherwise DealManager turns the
	 * content.deals array into items, with getDealCount serving as the guard.
	 */
	public ModelDealItem[] getDeal() {
		if (getDealCount() > 0) {
			try {
				JSONArray deals = getJsonData()
						.getJSONObject(HOMEMODEL_CONTENT_TAG).getJSONArray(
								HOMEMODEL_DEALS_TAG);
				ModelDealItem[] items = new ModelDealItem[getDealCount()];
				if (deals != null) {
					DealManager dealManager = DealManager
							.getInstance(getContext());
					return dealManager.parseDeals(deals);
				}
			} catch (Exception e) {
				UALogger.logException(TAG, e);
			}
		}
		return null;
	}

	/**
	 * Falls back to an empty object when content.ribbon is absent, so each ribbon getter then hits
	 * its own JSONException and returns its default.
	 */
	private JSONObject getRibbon() {
		JSONObject ribbon = new JSONObject();
		try {
			ribbon = getJsonData().getJSONObject(HOMEMODEL_CONTENT_TAG)
					.getJSONObject(HOMEMODEL_RIBBON_TAG);
		} catch (JSONException e) {			
			UALogger.logException(TAG, e);
		}
		return ribbon;
	}

	/**
	 * Defaults to 0 when the ribbon or its alpha value is missing or not numeric.
	 */
	public double getRibbonAlpha() {
		double alpha = 0;
		try {
			alpha = getRibbon().getDouble(HOMEMODEL_RIBBON_ALPHA_TAG);
		} catch (JSONException e) {			
			UALogger.logException(TAG, e);
		}
		return alpha;
	}

	public double getRibbonOffset() {
		double offset = 0;
		try {
			offset = getRibbon().getDouble(HOMEMODEL_RIBBON_OFFSET_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		return offset;
	}

	/**
	 * False unless ribbon.active is present and is a boolean or the string true or false.
	 */
	public boolean checkRibbonActive() {
		boolean active = false;
		try {
			active = getRibbon().getBoolean(HOMEMODEL_RIBBON_ACTIVE_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		return active;
	}

	/**
	 * Zero when content or its deals array is missing; the broad catch also covers getJsonData
	 * returning null.
	 */
	public int getDealCount() {
		int dealCount = 0;
		try {
			JSONArray deal = getJsonData()
					.getJSONObject(HOMEMODEL_CONTENT_TAG)
					.getJSONArray(HOMEMODEL_DEALS_TAG);
			dealCount = deal.length();
		} catch (Exception e) {			
			UALogger.logException(TAG, e);
		}
		return dealCount;
	}

	/**
	 * Empty string when the top-level name is missing.
	 */
	public String getTitle() {
		String title = "";
		try {
			title = getJsonData().getString(HOMEMODEL_NAME);
		} catch (Exception e) {			
			UALogger.logException(TAG, e);
		}
		return title;
	}

	/**
	 * Reads the path stored by the constructor's handler; a missing key gives null, and
	 * Drawable.createFromPath also returns null when the file cannot be decoded.
	 */
	public Drawable getHomeImageLandscape() {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		return preferences.getString(HOME_IMAGE_LAND_TAG, null) != null ? Drawable
				.createFromPath(preferences.getString(HOME_IMAGE_LAND_TAG, ""))
				: null;
	}

	public Drawable getHomeImagePortrait() {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		return preferences.getString(HOME_IMAGE_PORT_TAG, null) != null ? Drawable
				.createFromPath(preferences.getString(HOME_IMAGE_PORT_TAG, ""))
				: null;
	}

	/**
	 * Returns the remote URL, not the downloaded copy; null when any level of
	 * content.image.landscape is missing.
	 */
	public String getHomeImageLandscapeUrl() {
		String imageUrl = null;
		try {
			imageUrl = getJsonData().getJSONObject(HOMEMODEL_CONTENT_TAG)
					.getJSONObject(CONTENT_IMAGE_TAG)
					.getString(HOME_IMAGE_LAND_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		return imageUrl;
	}

	public String getHomeImagePortraitUrl() {
		String imageUrl = null;
		try {
			imageUrl = getJsonData().getJSONObject(HOMEMODEL_CONTENT_TAG)
					.getJSONObject(CONTENT_IMAGE_TAG)
					.getString(HOME_IMAGE_PORT_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		return imageUrl;
	}

}
