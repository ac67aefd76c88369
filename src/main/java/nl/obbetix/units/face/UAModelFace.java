package nl.obbetix.units.face;

import android.content.Context;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import nl.obbetix.helpers.ServerLog;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds face items from the "content" JSON object, grouped by key in a sorted map.
 */
public class UAModelFace extends UnitItem{
	
	private JSONObject json;		
	private static final String CONTENT_TAG = "content";
	SortedMap<String,List<ModelFaceItem>> faceMap;
	private final static String TAG = "FaceModel.class";
	
	public UAModelFace(Context c, String data) {
		super(c, data);
		try{
			json = new JSONObject(data);
			// If the JSON fails to parse, faceMap stays null, and methods that read faceMap
			// directly need it to be built.
			getFaceMap(json);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
	}
	
	public UAModelFace(Parcel in){
		super(in);
		try{
			// The JSON string is read right after the fields consumed by super(in), so it must be
			// written at that same position.
			json = new JSONObject(in.readString());
			getFaceMap(json);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
	}
	
	/**
	 * Builds the face map once; returns <code>null</code> if there is no content or the map was already built
	 */
	public SortedMap<String, List<ModelFaceItem>> getFaceMap(JSONObject json){
		JSONObject content = null;
		try{
			content = json.getJSONObject(CONTENT_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		// The map is built only once. Any later call returns null even though faceMap is already
		// filled.
		if (content != null && faceMap == null){
			// A TreeMap keeps groups sorted by key, so positions in getFaceTitles and
			// getGroupArrayFromPosition follow sorted key order, not JSON order.
			faceMap = new TreeMap<String, List<ModelFaceItem>>();
			 Iterator<String> iter = content.keys( );
		     while( iter.hasNext( ) ){
		        String key = iter.next( );
		        try{
		        	// Keys come from the json argument but arrays are read from getJsonData(), so
		        	// both must hold the same "content".
		        	JSONArray contentItemArray = getJsonData().getJSONObject(CONTENT_TAG).getJSONArray(key);
					List<ModelFaceItem> fItemList = new ArrayList<ModelFaceItem>();
					for(int i=0; i < contentItemArray.length(); i++){
						JSONObject employee = contentItemArray.getJSONObject(i);
						fItemList.add(new ModelFaceItem(employee));
					}
				
					faceMap.put(key, fItemList);
		        }catch (Exception e){
		        	UALogger.logException(TAG, e);
		        	ServerLog.send(getContext(), TAG, "getFaceList()", "An exception occurs when trying to loop through the face list JSON object. Exception message: " + e.getMessage(), "error");
		        }
		    }
		} else {
			return null;
		}
		return faceMap;
	}
	
	
	/**
	 * Returns a fully made and filled list of ALL face objects (without groups)
	 * @return The list with face items or null if there are no items
	 */
	public List<ModelFaceItem> getFaceAsList(){
		JSONObject content = null;
		try{
			content = getJsonData().getJSONObject(CONTENT_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		// Missing content gives null, but content with no keys gives an empty list.
		if (content == null){ // The content is not set
			return null;
		}
		
		List<ModelFaceItem> list = null;
		
			list = new ArrayList<ModelFaceItem>();
			Iterator<String> iter = content.keys();
			while( iter.hasNext() ){
				String key = iter.next();
				try{
					JSONArray contentItemArray = getJsonData().getJSONObject(CONTENT_TAG).getJSONArray(key);
					List<ModelFaceItem> fItemList = new ArrayList<ModelFaceItem>();
					for(int i=0; i < contentItemArray.length(); i++){
						JSONObject employee = contentItemArray.getJSONObject(i);
						fItemList.add(new ModelFaceItem(employee));
					}
					list.addAll(fItemList);
				} catch (Exception e){
					UALogger.logException(TAG, e);
					ServerLog.send(getContext(), TAG, "getFaceAsList()", "An exception occurs when trying to loop through the face list JSON object. Exception message: " + e.getMessage(), "error");
				}
			}
		
		return list;
	}
	
	public ModelFaceItem getFaceItemFromPosition(int pos){
		List<ModelFaceItem> faceItems = getFaceAsList();
		// pos is not range-checked, so an index past the end throws IndexOutOfBoundsException.
		return (faceItems == null || faceItems.size() == 0? null : faceItems.get(pos));
	}
    
	/**
	 * Method to get a face item based on the value given in a parameter. 
	 * @param value The string value in the following form: Firstname Lastname
	 * @return The found FaceItem or null if not found. This can't be found in a map but will be searched in all items through all groups
	 */
	public ModelFaceItem getFaceItemFromValue(String value){
		// Needs faceMap built and value non-null. The match is exact and case-sensitive ("Jan
		// Jansen" won't match "jan jansen"), and the first hit in sorted key order wins.
		ModelFaceItem item = null;
		Iterator<String> entries = faceMap.keySet().iterator();
		
		outerloop:
		while (entries.hasNext()) {			
			String key = entries.next();
			
		  	List<ModelFaceItem> listArray = faceMap.get(key);
		  	if (listArray != null && listArray.size() > 0){
		  		for (ModelFaceItem i:listArray){
		  			String valueToCheck = i.getFirstname() + " " + i.getLastname();
		  			if (value.equals(valueToCheck)){
		  				item = i;
		  				break outerloop;
		  			}
		  		}
		  	}
		}

		return item;
	}
	
	/**
	 * Returns the names of the group at pos in sorted key order. Returns null when pos is past the
	 * last group or that group is empty.
	 */
	public String[] getGroupArrayFromPosition(int pos){
		String[] groupArray = null;
		
		Iterator<String> entries = faceMap.keySet().iterator();
		int index = 0;
		while (entries.hasNext()) {
			String key = entries.next();
			if (index == pos) {
				List<ModelFaceItem> listArray = faceMap.get(key);
				if (listArray != null && listArray.size() > 0){
					groupArray = new String[listArray.size()];
					for (int i=0; i< listArray.size(); i++){
						groupArray[i] = listArray.get(i).getFirstname() + " " + listArray.get(i).getLastname();
					}
				}
				break;
			}
			index++;
		}

		return groupArray;
	}
	
	/**
	 * Method to check the FACE Array itself for items. The face module will be a list along the faceMap map object. 
	 * This can be null but also just be empty. Both cases the array is not initialized or the server didn't send 
	 * any face objects back.
	 * @return true if the face objects are initialized and filled. Otherwise false
	 */
	@SuppressWarnings("unused")
	public boolean hasFaceItems(){
		// Builds the full list just to test its size, re-parsing the JSON each time.
		List<ModelFaceItem> faceItems = getFaceAsList();
		
		return (faceItems != null && faceItems.size() > 0);
	}
	
	
	/**
	 * Method to get the number of face group-items in the Face array. 
	 * You should call this method after {@link #hasFaceItems} or the result can be unexpected
	 * @return The number of face groups
	 */
	@SuppressWarnings("unused")
	public int getFaceGroupCount(){
		
		// Throws if faceMap was never built.
		return faceMap.size();
	}
	
	
	/**
	 * Method to fill a String array with key values of the face map set.
	 * @return The String array as described above or <code>null</code> if the map array doesn't has any objects in it.
	 */
	public String[] getFaceTitles(){
		// Titles come out in sorted order, so faceTitles[i] names the group returned by
		// getGroupArrayFromPosition(i).
		String[] faceTitles = null;
		if (faceMap != null && faceMap.size() > 0){
			faceTitles = new String[faceMap.size()];
			
			Iterator<String> entries = faceMap.keySet().iterator();
	        int i=0;
	        while (entries.hasNext()) {
	          String key = entries.next();	          
	         	
	          faceTitles[i] = key;
	          i++;
	        }
		}
        
        return faceTitles;
	}
	

}
