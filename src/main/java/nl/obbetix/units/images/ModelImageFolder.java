/*
 * Wraps one folder entry of the images JSON for the gallery grid, and keeps the raw object so
 * UAModelImages can later read its images array.
 */
package nl.obbetix.units.images;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.media.FolderItem;
import nl.obbetix.model.media.GalleryViewable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelImageFolder extends FolderItem implements GalleryViewable{
	private static final String TAG = ModelImageFolder.class.getName();
	public static final String FOLDERS_TAG = "folders";
	public static final String FOLDERS_UID_TAG = "uid";
	public static final String FOLDERS_NAME_TAG = "name";
	public static final String FOLDERS_DESCRIPTION_TAG = "description";
	private JSONObject folderObject;
	private String uid;
	/**
	 * Throws JSONException when name, description or uid is absent, so a folder lacking any of
	 * them is never built.
	 */
	public ModelImageFolder(JSONObject folderObject) throws JSONException {
		super(folderObject.getString(FOLDERS_NAME_TAG),folderObject.getString(FOLDERS_DESCRIPTION_TAG));		
		uid = folderObject.getString(FOLDERS_UID_TAG);
		this.folderObject = folderObject;
	}
	public JSONObject getJsonFolderObject(){
		return folderObject;
	}
	/**
	 * Uses the thumb of the first image; null when the images array is missing or empty, or when
	 * its first entry has no thumb.
	 */
	public String getThumbUrl(){
		String thumbUrl = new String();
		try {
			   JSONObject obj = folderObject.getJSONArray(ModelImageItem.IMAGES_TAG).getJSONObject(0);
			   thumbUrl = obj.getString(ModelImageItem.IMAGES_THUMB_TAG);
		} catch (JSONException e) {			
			UALogger.logException(TAG, e);
			thumbUrl = null;
		}
		return thumbUrl;
	}
	public String getUid(){
		return uid;
	}
	/**
	 * True only for an images array that is present but empty; a missing array is logged and
	 * counts as not empty.
	 */
	public boolean isEmpty(){
		boolean result = false;
		try {
			JSONArray imagesArray = folderObject.getJSONArray(ModelImageItem.IMAGES_TAG);
			if(imagesArray.length() == 0){
				result = true;
			}
		} catch (JSONException e) {			
			UALogger.logException(TAG, e);
		}
		return result;
	}
}
