/*
 * Wraps one video folder's JSON object as a gallery entry. The constructor reads the name,
 * description and uid, and keeps the raw object so UAModelVideos can later read the folder's
 * "videos" array from it. The thumbnail is read on demand from the first entry of the folder's
 * "documents" array.
 */
package nl.obbetix.units.videos;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.media.FolderItem;
import nl.obbetix.model.media.GalleryViewable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class which can create Folder objects for the Video unit
 *
 */
public class ModelVideoFolder extends FolderItem implements GalleryViewable {
	
	private static final String TAG = ModelVideoFolder.class.getName();
	
	public static final String FOLDERS_TAG = "folders";
	public static final String VIDEOS_TAG = "videos";
	
	public static final String FOLDERS_DESCRIPTION_TAG = "description";
	public static final String FOLDERS_NAME_TAG = "name";
	public static final String FOLDERS_UID_TAG = "uid";
	
	private String uid;
	/**
	 * Raw folder JSON, kept for getJsonFolderObject and getThumbUrl.
	 */
	private JSONObject folderObject;
	
	/**
	 * Throws JSONException when "name", "description" or "uid" is absent, so callers that parse a
	 * list of folders must catch it.
	 */
	public ModelVideoFolder(JSONObject folderObject) throws JSONException {
		super(folderObject.getString(FOLDERS_NAME_TAG), folderObject.getString(FOLDERS_DESCRIPTION_TAG));
		this.uid = folderObject.getString(FOLDERS_UID_TAG);
		this.folderObject = folderObject;
	}

	public JSONObject getJsonFolderObject() {
		return folderObject;
	}
	
	@Override
	public String getThumbUrl() {
		String thumbUrl = new String();
		// A missing or empty "documents" array, or a first document without "thumb", is logged and
		// yields null rather than an exception.
		try {
			JSONArray documents = folderObject.getJSONArray("documents");
			JSONObject firstDoc = documents.getJSONObject(0);
			thumbUrl = firstDoc.getString(ModelVideoItem.VIDEOS_THMB_URL_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			thumbUrl = null;
		}
		return thumbUrl;
	}

	@Override
	public String getUid() {
		return uid;
	}
	
}
