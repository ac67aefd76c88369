/*
 * Parses an item's options array into Option wrappers and tracks which options are selected. Each
 * Option keeps its JSON object and reads fields from it on every call, while setSelected and
 * setStock write back into that same object, so selection and stock state live in the JSON.
 * getSelectedOptions filters on that flag, and clearAllOptions resets it on every option.
 */
package nl.obbetix.units.webshop;

import java.text.DecimalFormat;
import java.util.ArrayList;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains a Parser for an options array
 */
public class ManagerItemOptions {
		
	private static final String TAG = ManagerItemOptions.class.getName();
	
	protected static final String OPTIONS_TAG = "options";
	private ArrayList<Option> options;
	
	/**
	 * An entry that is not a JSON object is logged and skipped, and the remaining entries still
	 * load.
	 */
	protected ManagerItemOptions(JSONArray jsonArray) {
		options = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject json = jsonArray.getJSONObject(i);
				options.add(new Option(json));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}			
		}
	}
	
	public ArrayList<Option> getSelectedOptions() {
		ArrayList<Option> selected = new ArrayList<>();
		for (Option option : options) {
			if (option.isSelected()) selected.add(option);
		}
		return selected;
	}
	
	protected void clearAllOptions() {
		for (Option option : options) {
			option.setSelected(false);
		}
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	protected ArrayList<Option> getAllOptions() {
		return options;
	}
	
	/**
	 * Holds information about one possible item option
	 */
	public class Option {
		
		private JSONObject json;
		
		private final String UID_TAG = "uid";
		private final String LABEL_TAG = "category";
		private final String PRICE_TAG = "price";
		private final String VALUE_TAG = "name";
		private final String SELECT_TAG = "selected";
		private final String STOCK_TAG = "stock";
		
		private Option(JSONObject json) {
			this.json = json;
		}
		
		/**
		 * Stored in the wrapped JSON, so isSelected and getSelectedOptions see the change.
		 */
		protected void setSelected(boolean select) {
			try {
				json.put(SELECT_TAG, select);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
		
		/**
		 * A missing or non-boolean "selected" value counts as not selected.
		 */
		protected boolean isSelected() {
			boolean selected = false;
			try {
				selected = json.getBoolean(SELECT_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			return selected;
		}
		
		/**
		 * Formats "price" with two decimals, so 2.5 becomes "2.50", using the default locale's
		 * decimal separator. A missing price gives "0.00".
		 */
		protected String getPriceAdjust() {
			String price = "0.00";
			try {
				price = new DecimalFormat("0.00").format(json.getDouble(PRICE_TAG));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}			
			return price;
		}
		
		public String getUid() {
			String uid = null;
			try {
				uid = json.getString(UID_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			return uid;
		}
		
		/**
		 * Returns -1 when the stock reads as the string "null": getString succeeds, getInt throws
		 * and is logged, and the check then replaces 0 with -1. A missing key gives 0, and a
		 * numeric stock such as 5 gives 5.
		 */
		public int getStock() {
			String stock = "";
			int intStock = 0;
			try {
				stock = json.getString(STOCK_TAG);
				intStock = json.getInt(STOCK_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			if (stock.equals("null")) {
				intStock = -1;
			}
			return intStock;
		}
		
		public void setStock(int stock) {
			try {
				json.put(STOCK_TAG, stock);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
		
		/**
		 * The label is read from the "category" key, and an absent key gives "".
		 */
		protected String getLabel() {
			String label = "";
			try {
				label = json.getString(LABEL_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			return label;
		}
		
		/**
		 * The value is read from the "name" key, and an absent key gives null.
		 */
		public String getValue() {
			String value = null;
			try {
				value = json.getString(VALUE_TAG);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			return value;
		}
		
	}
	
}
