package nl.obbetix.units.webshop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains a Parser for a variations array
 * This class has enough features to manage the selection of variations
 */
public class ManagerItemVariation {
	
	private static final String TAG = ManagerItemVariation.class.getName();
	
	protected static final String VARIATIONS_TAG = "variations";
	private ArrayList<Variation> allVariations;
	private Variation selection;
	
	/**
	 * The sort runs after each add, so the list stays ordered by ascending price as it grows.
	 */
	protected ManagerItemVariation(JSONArray jsonArray) {
		this.allVariations = new ArrayList<Variation>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				allVariations.add(new Variation(jsonArray.getJSONObject(i)));
				sortVariationsPriceAsc();
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}		
	}	
	
	/**
	 * In order to set the variation selection correctly the variations must be sorted first
	 * Ascending by price
	 */
	private void sortVariationsPriceAsc() {
		ArrayList<Variation> variations = allVariations;
		ArrayList<Variation> sortedVariations = new ArrayList<Variation>();
		
		while (variations.size() > 1) {
			int smallestIndex = 0;
			for (int i = 0; i < variations.size()-1; i++) {
				if (variations.get(i+1).getPrice() < variations.get(smallestIndex).getPrice())
					smallestIndex = i+1;
			}
			sortedVariations.add(variations.get(smallestIndex));
			variations.remove(smallestIndex);
		}
		sortedVariations.add(variations.get(0));
		
		allVariations = sortedVariations;
	}
	
	/**
	 * Based on the variations that match the selection standards first up the first variation is chosen for the selection
	 * The first variation to the selected variations and therefore the most cheapest variation
	 * Then a list of possible values of all the variation labels is returned as a map
	 * The first value in every variation label array item is the one that is chosen as selection
	 * @return an hashmap per variation label with an arraylist of values for every label (when no selection can be made than return null)
	 */
	protected HashMap<String, ArrayList<String>> getUpdatedValuesMap() {
		HashMap<String, ArrayList<String>> valuesMap = new HashMap<String, ArrayList<String>>();
		ArrayList<String> allVarLabels = getAllVariationLabels();
		HashMap<String, String> selectedValues = new HashMap<String, String>();
		for (int i = 0; i < allVarLabels.size(); i++) {
			String label = allVarLabels.get(i);
			for (int p = 0; p < allVariations.size(); p++) {
				Variation var = allVariations.get(p);
				// Clears every variation so that only allVariations[0] ends up selected.
				var.setSelected(false);
				if (var.matchesSelection(selectedValues)) {
					if (!valuesMap.containsKey(label)) {
						valuesMap.put(label, new ArrayList<String>());
					}
					String value = var.getValueForLabel(label);
					if (!valuesMap.get(label).contains(value)) {
						valuesMap.get(label).add(value);
					}
				}
			}
			// Fixes this label to the cheapest variation's value before the next label is
			// narrowed.
			selectedValues.put(label, allVariations.get(0).getValueForLabel(label));
		}
		// Set the very first variation in the variations array as the current selection (since they are sorted with this variation has the lowest price)
		selection = allVariations.get(0);
		selection.setSelected(true);
		// Test if a selection is possible
		boolean selectionPossible = false;
		// A selection is only offered when at least one label has two or more values.
		for (Iterator<String> iterator = valuesMap.keySet().iterator(); iterator.hasNext();) {
			String label = iterator.next();
			if (valuesMap.get(label).size() > 1) selectionPossible = true;
		}
		// Return null when no selection could be made or the values map otherwise
		return (selectionPossible)? valuesMap : null;		
	}
	
	/**
	 * Pretty much the same algorithm as the {@link #getUpdatedValuesMap} with the exception that a previous selection must be reconstructed
	 * @param selectedValues hashmap containing the indexed label/values to reconstruct the current selection
	 * @return hashmap of all possible values of all the labels in the current selection
	 */
	protected HashMap<String, ArrayList<String>> getUpdatedValuesMap(HashMap<String, String> selectedValues) {
		ArrayList<String> allVarLabels = getAllVariationLabels();
		HashMap<String, String> partialSelection = new HashMap<String, String>();
		HashMap<String, ArrayList<String>> valuesMap = new HashMap<String, ArrayList<String>>(); 
		for (int i = 0; i < allVarLabels.size(); i++) {
			String label = allVarLabels.get(i);
			for (Variation var : allVariations) {
				if (var.matchesSelection(partialSelection)) {
					if (!valuesMap.containsKey(label)){
						valuesMap.put(label, new ArrayList<String>());
					}
					String value = var.getValueForLabel(label);
					if (!valuesMap.get(label).contains(value)) {
						valuesMap.get(label).add(value);
					}
				}
			}
			// Walk through all variations and search for a match, set the selection to that variation when found
			int p = 0;
			while (p != -1 && p < allVariations.size()) {
				Variation var = allVariations.get(p);
				if (var.matchesSelection(selectedValues)) {
					// Needs an earlier selection; if selection is null this throws
					// NullPointerException.
					selection.setSelected(false);
					selection = allVariations.get(p);
					selection.setSelected(true);
					p = -1;
					continue;
				}
				p++;
			}
			// Add label and value to the partial selection (only a part of the selected values map must be added)
			if (i < selectedValues.size()) {
				partialSelection.put(label, selectedValues.get(label));
			}
		}
		// After all labels are walked through the first key in every value array must 
		// be set to the current selected variation and it must be guaranteed that the current selection is shown first in the value arrays
		for (String label : allVarLabels) {
			String selectedVal = selection.getValueForLabel(label);
			valuesMap.get(label).remove(selectedVal);
			valuesMap.get(label).add(0, selectedVal);
		}
		return valuesMap;
	}
	
	/**
	 * Leaves selection pointing at the last variation while all are unselected.
	 */
	protected void clearAllVariations() {
		for (Variation var : allVariations) {
			selection = var;
			selection.setSelected(false);
		}
	}
	
	/**
	 * Without a cached selection, the first variation flagged selected is used, else the cheapest,
	 * which is not cached.
	 */
	public Variation getSelectedVariation() {
		if (selection == null) {
			for (Variation variation : allVariations) {
				if (variation.isSelected()) {
					selection = variation;
					selection.setSelected(true);
					return selection;
				}
			}
		} else {
			return selection;
		}
		return allVariations.get(0);
	}
	
	public ArrayList<Variation> getSelectedVariations() {
		ArrayList<Variation> selected = new ArrayList<>();
		for (Variation var : allVariations) {
			if (var.isSelected()) selected.add(var);
		}
		return selected;
	}
	
	/**
	 * Labels come from the cheapest variation only; an empty list throws
	 * IndexOutOfBoundsException.
	 */
	protected ArrayList<String> getAllVariationLabels() {
		return allVariations.get(0).getLabels();
	}
	
	/**
	 * Holds information about one predefined variation
	 */
	public class Variation {
		
		private static final String UID_TAG = "uid";
		private static final String PRICE_TAG = "price";
		private static final String STOCK_TAG = "stock";
		private static final String SHIPPING_TIME_TAG = "shipping_time";
		private static final String SELECTED_TAG = "selected";
		
		private static final String ATTRIBUTES_TAG = "attributes";
		private static final String LABEL_TAG = "label";
		private static final String VALUE_TAG = "value";
		
		private JSONObject json;
		
		private Variation(JSONObject jsonObject) {
			this.json = jsonObject;
		}

		@Override
		public String toString() {
			return json.toString();
		}
		
		public ArrayList<String> getLabels() {
			ArrayList<String> labels = new ArrayList<String>();
			try {
				JSONArray varArray = json.getJSONArray(ATTRIBUTES_TAG);
				for (int i = 0; i < varArray.length(); i++) {
					labels.add(varArray.getJSONObject(i).getString(LABEL_TAG));
				}
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			return labels;
		}
		
		/**
		 * A missing label returns "", which never equals a non-empty selected value in
		 * matchesSelection.
		 */
		public String getValueForLabel(String label) {
			try {
				JSONArray varArray = json.getJSONArray(ATTRIBUTES_TAG);
				for (int i = 0; i < varArray.length(); i++) {
					JSONObject obj = varArray.getJSONObject(i);
					if (obj.getString(LABEL_TAG).equals(label)) {
						return obj.getString(VALUE_TAG);
					}
				}
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			return "";
		}
		
		/**
		 * An empty selection matches every variation.
		 */
		private boolean matchesSelection(HashMap<String, String> selection) {
			for (String label : selection.keySet()) {
				if(!getValueForLabel(label).equals(selection.get(label))) {
					return false;
				}
			}
			return true;
		}
		
		protected void setSelected(boolean select) {
			try {
				json.put(SELECTED_TAG, select);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
		
		protected boolean isSelected() {
			boolean selected = false;
			try {
				selected = json.getBoolean(SELECTED_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			return selected;
		}
		
		/**
		 * A missing price counts as 0, which sorts the variation first.
		 */
		protected double getPrice() {
			double price = 0;
			try {
				price = json.getDouble(PRICE_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}			
			return price;
		}
		
		public String getUid() {
			String uid = "";
			try {
				uid = json.getString(UID_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}			
			return uid;
		}
		
		protected String getStock() {
			String stock = "";
			try {
				stock = json.getString(STOCK_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}			
			return stock;
		}
		
		protected String getShippingTime() {
			String shipping = "";
			try {
				shipping = json.getString(SHIPPING_TIME_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}			
			return shipping;
		}
		
	}
	
}
