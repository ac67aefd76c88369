package nl.obbetix.model.deals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manager for the Deals model, responsible for handeling the preferences with
 * the deals json and markations for the purchases done
 *
 */
public class DealManager implements DealPurchaseListener {

	private static final String TAG = DealManager.class.getName();
	private static DealManager dealManager;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	private static final String DEAL_PREFS_FILE = "deals_preferences_file";
	private static final String DONE_DEALS_ARRAY = "done_deals";
	private static final String DEALS_ARRAY = "deals_array";
	
	/**
	 * Initialize preferences for the ModelDealManager
	 * @param context	the App context
	 */
	private void iniPrefereneces(Context context) {
		preferences = context.getSharedPreferences(DEAL_PREFS_FILE,
				Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	/**
	 * Return a singleton instance of the ModelDealManager
	 * @param context	the App context
	 * @return 			the ModelDealManager instance
	 */
	public static DealManager getInstance(Context context) {
		// Preferences are re-read from the given context on every call, not just on first
		// creation.
		if (dealManager == null)
			dealManager = new DealManager();

		dealManager.iniPrefereneces(context);

		return dealManager;
	}

	/**
	 * Parses all the deal items from a JSONArray and stores it in the ModelDealManager
	 * @param jsonDealsArray	The deals in JSON format
	 * @return					An array of "ModelDealItems"
	 */
	public ModelDealItem[] parseDeals(JSONArray jsonDealsArray) {
		List<String> doneDeals = new ArrayList<String>();
		// The stored list is comma-joined; reading it with an empty default yields one empty
		// entry, and the leading comma written by purchased() yields another, so the list may hold
		// "" besides real uids.
		for(String doneDeal : preferences.getString(DONE_DEALS_ARRAY, "").split(","))
			doneDeals.add(doneDeal);
		
		ModelDealItem[] deals = new ModelDealItem[jsonDealsArray.length()];
		for(int i = 0; i < jsonDealsArray.length(); i++)
			try {
				// A malformed entry is logged and its slot stays null, so callers must allow null
				// elements in the returned array.
				deals[i] = new ModelDealItem(jsonDealsArray.getJSONObject(i));
				// purchase() runs before the listener is set below, so restoring a done deal does
				// not append its uid to the stored list a second time.
				if(doneDeals.contains(deals[i].getUid()))
					deals[i].purchase();
				
				deals[i].setOnDealPurchseListener(this);
				
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		
		// The raw array is stored as given, including entries that failed to parse, so getDeals()
		// rebuilds from the same data.
		editor.putString(DEALS_ARRAY, jsonDealsArray.toString());
		editor.commit();
		
		return deals;
	}
	
	/**
	 * Requests for all the deals in the ModelDealManager
	 * @return Array with all the ModelDealItems	
	 */
	public ModelDealItem[] getDeals() {
		JSONArray dealArray = null;
		try {
			// With nothing stored the default is an empty array, so no deals are returned.
			dealArray = new JSONArray(preferences.getString(DEALS_ARRAY, "[]"));
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
				
		List<String> doneDeals = new ArrayList<String>();
		for(String doneDeal : preferences.getString(DONE_DEALS_ARRAY, "").split(","))
			doneDeals.add(doneDeal);

		ModelDealItem[] deals = new ModelDealItem[dealArray.length()];
		// As in parseDeals, the deals bought since they were stored are marked as purchased.
		for(int i = 0; i < dealArray.length(); i++)
			try {
				deals[i] = new ModelDealItem(dealArray.getJSONObject(i));	
				if(doneDeals.contains(deals[i].getUid()))
					deals[i].purchase();
				deals[i].setOnDealPurchseListener(this);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		
		return deals;
	}

	/**
	 * Called by the dealItem when there is a purchase made and updates the preference
	 * @param deal	The dealItem that has been purchased
	 */
	@Override
	public void purchased(ModelDealItem deal) {		
		// Each call appends, so buying the same deal twice stores its uid twice; the first entry
		// always starts with a comma, e.g. ",a,b".
		editor.putString(DONE_DEALS_ARRAY, preferences.getString(DONE_DEALS_ARRAY, "") + "," + deal.getUid());
		editor.commit();
	}
}
