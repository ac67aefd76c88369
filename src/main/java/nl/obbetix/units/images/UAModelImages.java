/*
 * Reads the images unit JSON and turns it into gallery entries. Folders come from content.folders,
 * and images come either from content.images or from a folder's own images array. getFolders
 * indexes folders by uid in JSON order, getImages builds the ModelImageItem objects, and
 * getImageObjects combines them for the root or for one folder, as UAFragImages requests. Parse
 * errors are logged, and the method returns whatever was built before the error.
 */
package nl.obbetix.units.images;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;
import nl.obbetix.model.media.GalleryViewable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAModelImages extends UnitItem {
	private static final String TAG = "ImagesModel.class";
	public static final String CONTENT_TAG = "content";
	public static final String FOLDER_UID_TAG = ModelImageFolder.FOLDERS_UID_TAG;
	public static final String FOLDER_ID_TAG = ModelImageItem.IMAGES_ID_TAG;
	public static final String FOLDER_NAME_TAG = ModelImageItem.IMAGES_NAME_TAG;	
	public static final String FOLDER_THMB_URL_TAG = ModelImageItem.IMAGES_THUMB_TAG;
	public static final String FOLDER_DESC_TAG = ModelImageItem.IMAGES_DESC_TAG;
	public static final String FOLDER_IMG_OBJ_TAG = ModelImageItem.IMAGES_TAG;
	public static final String FOLDERS_TAG = ModelImageFolder.FOLDERS_TAG;
	
	public UAModelImages(Context context, String jsonData) {
		super(context, jsonData);		
	}
	/*
	 * RETURNS ALL IMAGE OBJECTS IN THE SPECIFIED FOLDER
	 */
	public ArrayList<GalleryViewable> getImageObjects(String folder){
		ArrayList<GalleryViewable> images = new ArrayList<GalleryViewable>();
		// GET IMAGES
		if(folder == null){
            // GET FOLDERS
            LinkedHashMap<String, ModelImageFolder> folders = getFolders();
            Iterator<Map.Entry<String, ModelImageFolder>> foldersIt = folders.entrySet().iterator();
            while (foldersIt.hasNext()) {
                    Map.Entry<String, ModelImageFolder> folderEntry = foldersIt.next();
	            	if(!folderEntry.getValue().isEmpty()){
	            		images.add(folderEntry.getValue());
	            	}
            }
			images.addAll(getImages(null));    
		}else{
            LinkedHashMap<String, ModelImageFolder> folders = getFolders();
			images.addAll(getImages(folders.get(folder)));
		}
		return images;	
	}
	/*
	 * RETURNS ALL IMAGE OBJECTS OF A PARTICULAR FOLDER
	 * AS MODEL IMAGE ITEM
	 */
	private ArrayList<ModelImageItem> getImages(ModelImageFolder folder){
		ArrayList<ModelImageItem> imgList = new ArrayList<ModelImageItem>();
		try {
			JSONArray images;
			if(folder != null){
                images = folder.getJsonFolderObject().getJSONArray(FOLDER_IMG_OBJ_TAG);
			}else{
				images = getJsonData()
						.getJSONObject(CONTENT_TAG)						
						.getJSONArray(FOLDER_IMG_OBJ_TAG);
			}			
			for(int i = 0; i< images.length();i++){
				JSONObject imgJsonData = images.getJSONObject(i);
				 imgList.add(new ModelImageItem(imgJsonData));
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		} catch (Exception e){
			UALogger.logException(TAG, e);
		}
		return imgList;
	}
	/**
	 * Returns all folders, keyed by uid
	 */
	private LinkedHashMap<String, ModelImageFolder> getFolders(){
		LinkedHashMap<String,ModelImageFolder> foldersMap = new LinkedHashMap<String,ModelImageFolder>();
		try {
			JSONArray folders = getJsonContentObject().getJSONArray(FOLDERS_TAG);
			for(int i = 0; i<folders.length();i++){
				JSONObject folder = folders.getJSONObject(i);
				UALogger.log(TAG, "folder: "+folder.getString(FOLDER_NAME_TAG), UALogger.INFO);
				String uid = folder.getString(FOLDER_UID_TAG);
				foldersMap.put(uid, new ModelImageFolder(folder));
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		} catch (Exception e){
			UALogger.logException(TAG, e);
		}
		return foldersMap;
	}
}
