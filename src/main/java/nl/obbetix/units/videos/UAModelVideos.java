/*
 * Builds the gallery lists for the video unit from the unit's JSON, whose "content" object holds a
 * "folders" array and a root "videos" array. getVideoObjects is the entry point. At the root it
 * lists every folder followed by the root videos, and for a folder uid it lists that folder's own
 * "videos" array. Folders are parsed again on each call into a map keyed by uid.
 */
package nl.obbetix.units.videos;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;
import nl.obbetix.model.media.GalleryViewable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Videos model
 */
public class UAModelVideos extends UnitItem {
	
	public static final String VIDEOS_TAG = "videos";
	public static final String CONTENT_TAG = "content";
	
	private static final String TAG = "VideosModel.class";
	
	public UAModelVideos (Context ctx, String jsonData) {
		super(ctx, jsonData);
	}
	
	public ArrayList<GalleryViewable> getVideoObjects(String folder) {
		ArrayList<GalleryViewable> videos = new ArrayList<GalleryViewable>();
		
		// If the folder requested is null, get the root videos
		if (folder == null) {
			// Get a list of all the folders in the root, add them to the videos list
			HashMap<String, ModelVideoFolder> folders = getFolders();
			// Folders come out in HashMap iteration order, not in the order of the JSON array.
			for (Map.Entry<String, ModelVideoFolder> folderEntry : folders.entrySet()) {
				videos.add(folderEntry.getValue());
			}
			
			// Also get all videos and add them to the videos list
			videos.addAll(getVideos(null));
			
		} else {
			// A uid that is not in the map gives null here, and getVideos(null) then returns the
			// root videos.
			videos.addAll(getVideos(getFolders().get(folder)));
		}
		
		return videos;
	}
	
	private ArrayList<ModelVideoItem> getVideos(ModelVideoFolder folder) {
		ArrayList<ModelVideoItem> videoList = new ArrayList<ModelVideoItem>();
		
		try {
			JSONArray jsonVideos;
			
			// A null folder selects the root "videos" array under "content".
			if (folder != null) {
				jsonVideos = folder.getJsonFolderObject().getJSONArray(ModelVideoFolder.VIDEOS_TAG);
			} else {
				jsonVideos = getJsonData().getJSONObject(CONTENT_TAG).getJSONArray(VIDEOS_TAG);
			}
			
			// Parsing stops at the first bad entry; videos parsed before it are kept and the
			// partial list is returned.
			for (int i = 0; i < jsonVideos.length(); i++) {
				JSONObject videoObject = jsonVideos.getJSONObject(i);
				videoList.add(new ModelVideoItem(videoObject));
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		} catch (Exception e) {
			UALogger.logException(TAG, e);
		}
		
		return videoList;
	}

	/**
	 * A later folder with a duplicate uid replaces the earlier one. An error stops parsing but
	 * keeps the folders read so far, and a missing "folders" array gives an empty map.
	 */
	private HashMap<String, ModelVideoFolder> getFolders() {
		HashMap<String, ModelVideoFolder> foldersMap = new HashMap<String, ModelVideoFolder>();
		
		try {
			JSONArray folders = getJsonData().getJSONObject(CONTENT_TAG).getJSONArray(ModelVideoFolder.FOLDERS_TAG);
			for (int i = 0; i < folders.length(); i++) {
				JSONObject folder = folders.getJSONObject(i);
				String folderUid = folder.getString(ModelVideoFolder.FOLDERS_UID_TAG);
				foldersMap.put(folderUid, new ModelVideoFolder(folder));
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		} catch (Exception e) {
			UALogger.logException(TAG, e);
		}
		return foldersMap;
	}
}
