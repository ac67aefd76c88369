/*
 * Reads webshop catalog JSON from the "elements" array under "data" and turns its category entries
 * into UAModelCategory objects. getItemsMapFromCategories then walks those categories and their
 * nested rows recursively, collecting every item into a map keyed by name.
 */
package nl.obbetix.units.webshop;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles json webshop data in correct order
 */
public class CatalogDataHandler {
	
	private static final String TAG = CatalogDataHandler.class.getName();
	
	private static final String DATA_TAG = "data";
	protected static final String TYPE_TAG = "type";
	
	private JSONArray jsonArray;
	
	/**
	 * If "data" or "elements" is missing, the exception is only logged and jsonArray is left
	 * unset.
	 */
	protected CatalogDataHandler(Context ctx, JSONObject jsData) {
		try {
			this.jsonArray = jsData.getJSONObject(DATA_TAG).getJSONArray("elements");
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
	}
	
	protected ArrayList<UAModelElement> getTopLevelElements() {
		ArrayList<UAModelElement> elements = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				// Only entries whose type is "category" become top-level elements and others are
				// skipped; an entry that fails to parse is logged and skipped without stopping the
				// loop.
				if (jsonObject.get(TYPE_TAG).equals("category")) {
					elements.add(new UAModelCategory(jsonObject));
				}
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
		return elements;
	}
	
	protected static HashMap<String, UAModelItem> getItemsMapFromCategories(ArrayList<UAModelElement> categories) {
		HashMap<String, UAModelItem> result = new HashMap<>();
		makeItemMapHelper(result, categories);
		return result;
	}
	
	/**
	 * Depth-first: items are added, and any other element with a next row is descended into. Items
	 * with the same name overwrite each other, so the last one found is kept.
	 */
	private static void makeItemMapHelper(HashMap<String, UAModelItem> itemsMap, ArrayList<UAModelElement> elements) {
		for (UAModelElement element : elements) {
			if (element.isType("item")) {
				itemsMap.put(element.getName(), (UAModelItem) element);
			} else {
				if(element.getNextRow() != null) {
					makeItemMapHelper(itemsMap, element.getNextRow());
				}			
			}
		}
	}
	
}
