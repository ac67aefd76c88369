package nl.obbetix.model;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the units JSON into UnitItem subclasses through reflection and orders them by position.
 */
public class UnitModelManager {
	
	private static final String TAG = UnitModelManager.class.getName();
	
	protected final static String UNITS_TAG = "units";
	protected final static String UNITS_TYPE_TAG = "type";
	
	private ArrayList<UnitItem> orderedUnits;
	
	public UnitModelManager(Context context, final JSONObject json) {
		String packageName = ""; 
		String modelName = "";
		HashMap<Integer, UnitItem> hashUnits = new HashMap<Integer, UnitItem>();
		int maxPosition = 0;
		
		Iterator<String> unitKeysIterator = json.keys();
		while (unitKeysIterator.hasNext()) {
			String unitKey = unitKeysIterator.next();
			try {
				JSONObject unitJson = json.getJSONObject(unitKey);
				String moduleName = unitJson.getString(UnitModelManager.UNITS_TYPE_TAG);
				// Type "news" becomes class UAModelNews. An empty type names no class, so that unit
				// is left out like one of an unknown type.
				if (moduleName.length() == 0)
					continue;
				modelName = "UAModel" + moduleName.substring(0, 1).toUpperCase() + moduleName.substring(1);
				
				
				// Uses the context class's package minus its last segment, plus ".units". For
				// example, a.b.app with type news gives a.b.units.news.UAModelNews.
				packageName = context.getClass().getPackage().getName();
				packageName = packageName.substring(0, packageName.lastIndexOf("."))+ ".units";
				

				
				try {
					Class<?> mClRef = Class.forName(packageName + "." + moduleName + "." + modelName);
					// We need to get the constructor class with 2 parameters; Context and String (json)
					Constructor<?> con = mClRef.getConstructor(new Class[]{Context.class, String.class});
					try {
						UnitItem uModel = (UnitItem) con.newInstance(new Object[] {context, unitJson.toString()});
						// Units sharing a position overwrite each other, so the last one read
						// wins.
						hashUnits.put(uModel.getPosition(), uModel);
						maxPosition = Math.max(maxPosition, uModel.getPosition());
					} catch (InstantiationException e) {
						UALogger.logException(TAG, e);
					} catch (IllegalAccessException e) {
						UALogger.logException(TAG, e);
					} catch (IllegalArgumentException e) {
						UALogger.logException(TAG, e);
					} catch (InvocationTargetException e) {
						UALogger.logException(TAG, e);
					}
				} catch (NoSuchMethodException e) {
					UALogger.logException(TAG, e);
				} catch (ClassNotFoundException e) {
					UALogger.logException(TAG, e);
				}
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
		
		// We now have a list containing all the units with their ordering from the properties
		// array list. This array is now added to the arraylist of the class.
		orderedUnits = new ArrayList<UnitItem>();
		// Units with a negative position are never added, and gaps in the positions are skipped.
		for (int i = 0; i <= maxPosition; i++) {
			if (hashUnits.containsKey(i)) {
				orderedUnits.add(hashUnits.get(i));
			}
		}
	}
	
	public ArrayList<UnitItem> getOrderedUnitsArray() {
		return orderedUnits;
	}
}
