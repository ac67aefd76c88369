/*
 * Parses a schedule unit's JSON into branch locations keyed by name and exposes them through
 * static accessors. Each construction makes the new object the one getInstance returns and
 * replaces the static location map. Every static lookup therefore reflects the model built last.
 */
package nl.obbetix.units.schedule;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleModel extends UnitItem {
	
	private static final String TAG = ScheduleModel.class.getName();
	public final static String PLANIT_TAG = "schedule";
	private static ScheduleModel appointment;	
	private Context context;
	private JSONObject json;
	/**
	 * Static and shared with the fragments through getBranchLocation; each constructor replaces it
	 * rather than merging into it.
	 */
	private static HashMap<String, ModBranchLocation> locationMap;
	private HashMap<String, ArrayList<String>> categories;
	private String selectedCategory;
	private String selectedOption;
	private ArrayList<String> options;	
	

	protected ScheduleModel(Context context, JSONObject json) {
		super(context, json.toString());
		appointment = this;
		this.context = context;
		this.json = json;
		categories = new HashMap<String, ArrayList<String>>();
		locationMap = new HashMap<String, ModBranchLocation>();
				
		// Expects content.locations to be an array of objects with a "name". A duplicate name
		// overwrites the earlier branch. A parse failure is logged and leaves only the entries
		// read before it.
		try {
			// load locations from json
			JSONArray locations = json.getJSONObject("content").getJSONArray("locations");
			for (int i=0; i < locations.length(); i++) {
				JSONObject locationObject = locations.getJSONObject(i);
				ModBranchLocation location = new ModBranchLocation(context, locationObject);
				locationMap.put(locationObject.getString("name"), location);
			}			
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
	}
	
	public ArrayList<String> getBranchLocationNames() {
		// Builds a new list on each call, so callers can change it without touching the map; the
		// order is the HashMap's, not the JSON's.
		ArrayList<String> names = new ArrayList<String>();
		Set<String> locs = locationMap.keySet();
		names.addAll(locs);		
		return names;
	}
	
	/**
	 * The schedule model built last, as the flow's first step shows it again after the last one.
	 */
	public static ScheduleModel getInstance() {
		return appointment;
	}

	public static ModBranchLocation getBranchLocation(String locationName) {
		return locationMap.get(locationName);		
	}
	
		
	public Set<String> getCategories() {
		return categories.keySet();
	}
	
	public ArrayList<String> getOptions() {
		return options;
	}
		
	
}
