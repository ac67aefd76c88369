/*
 * Caches the client-card voucher and deal data as JSON text in a SecurePreferences store and
 * rebuilds item objects from it on demand. setVouchers stores one object holding a loyalty array
 * and a home array, while setDeals stores a plain array. The private getJson helpers reparse that
 * text on every read. The public getters map each array element to a LoyaltyVoucherItem,
 * DealVoucherItem or DealItem, and getAllClientcardItems merges the three kinds into one array.
 * Missing data or a malformed element makes the matching getter return null rather than a partial
 * list.
 */
package nl.obbetix.model;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import nl.obbetix.custom.SecurePreferences;
import nl.obbetix.logging.UALogger;
import nl.obbetix.units.clientcard.DealItem;
import nl.obbetix.units.clientcard.DealVoucherItem;
import nl.obbetix.units.clientcard.LoyaltyVoucherItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserVouchersAndDeals {
	
	// log tag
	private static final String TAG = UserVouchersAndDeals.class.getName();

	// model
	private static UserVouchersAndDeals	vnc; 
	
	// context
	private Context 		context;
	
	// preferences
	private static final String UVND_MODEL="vouchers_model";
	/**
	 * Created once by setSharedPreferences and kept across getInstance calls, even when a new
	 * context is passed.
	 */
	private SecurePreferences 	sPref;
	
	// vouchers
	public static final String VOUCHERS_TAG 				= "vouchers";
	/**
	 * Field names inside each loyalty voucher element. Names such as uid, code and name repeat
	 * across groups because they address different JSON objects.
	 */
	public static final String VOUCHERS_LOYALTY				= "loyalty";
	public static final String VOUCHERS_LOYALTY_CREDITS		= "credits";
	public static final String VOUCHERS_LOYALTY_EXPIRATION	= "expiration";
	public static final String VOUCHERS_LOYALTY_UID			= "uid";
	public static final String VOUCHERS_LOYALTY_DEAL_UID	= "deal_uid";
	public static final String VOUCHERS_LOYALTY_NAME		= "name";
	public static final String VOUCHERS_LOYALTY_DESCRIPTION	= "description";
	public static final String VOUCHERS_LOYALTY_BARCODE		= "barcode";
	public static final String VOUCHERS_LOYALTY_CODE		= "code";
	// home vouchers
	public static final String VOUCHERS_HOME				= "home";
	public static final String VOUCHERS_HOME_UID			= "uid";
	public static final String VOUCHERS_HOME_CODE			= "code";
	public static final String VOUCHERS_HOME_DEAL_UID		= "deal_uid";
	public static final String VOUCHERS_HOME_HOME_UID		= "home_uid";
	public static final String VOUCHERS_HOME_NAME			= "name";
	public static final String VOUCHERS_HOME_DESCRIPTION	= "description";
	public static final String VOUCHERS_HOME_PRICE			= "price";
	public static final String VOUCHERS_HOME_BARCODE		= "barcode";
	public static final String VOUCHERS_HOME_IMAGE			= "image";
	public static final String VOUCHERS_HOME_IMAGE_SOURCE	= "source";
	public static final String VOUCHERS_HOME_IMAGE_THUMB	= "thumb";
	
	// deals
	public static final String DEALS_TAG					= "deals";
	public static final String DEALS_LOYALTY				= "deals";
	/**
	 * Field names inside each element of the stored deals array.
	 */
	public static final String DEAL_UID						= "uid";
	public static final String DEAL_START					= "start";
	public static final String DEAL_END						= "end";
	public static final String DEAL_EXPIRATION				= "expiration";
	public static final String DEAL_NAME					= "name";
	public static final String DEAL_DESCRIPTION				= "description";
	public static final String DEAL_INSTRUCTIONS			= "instructions";
	public static final String DEAL_DISCLAIMER				= "disclaimer";
	public static final String DEAL_CREDITS					= "credits";
	
	// image
	public static final String IMAGE_TAG					= "image";
	
	
	// private ctor
	private UserVouchersAndDeals(Context context) {
		// The context has to be set first, because setSharedPreferences hands it to the
		// SecurePreferences constructor.
		this.setContext(context);
		this.setSharedPreferences();
	}
	
	// private setters
	private void setContext(Context context)
	{
		this.context=context;
	}
	
	private void setSharedPreferences() 
	{
		// private shared preferences
		if(this.sPref == null)
		{
			// encrypted preferences
			this.sPref = new SecurePreferences(context, UVND_MODEL, "SECURE_PREFERENCES_KEY_PLACEHOLDER", true);
		}
	}
	
	// public instantiator
	public static UserVouchersAndDeals getInstance(Context context){
		// singleton
		if(vnc == null){
			// create new object
		   vnc = new UserVouchersAndDeals(context);
		}
		else{
			// set context and preferences
			vnc.setContext(context);
			// The existing store is kept; only the context is replaced.
			vnc.setSharedPreferences();
		}
		return vnc;
	}
	
	public LoyaltyVoucherItem[] getLoyaltyVouchers(){
		JSONArray loyalty_items = getJsonLoyaltyVouchers();
		
		if(loyalty_items != null){
			int loyalty_item_count = loyalty_items.length();
			LoyaltyVoucherItem[] items = new LoyaltyVoucherItem[loyalty_item_count];
			
			for(int i = 0; i < loyalty_item_count; i ++){
				try {
					JSONObject loyalty_item = loyalty_items.getJSONObject(i);
					
					// Fields are read with throwing getters, so a missing uid, name, credits or
					// expiration raises JSONException. A JSON null expiration becomes -1; for
					// example, credits 3 with expiration null gives an item with credits 3 and
					// expiration -1.
					items[i] = new LoyaltyVoucherItem(	loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_LOYALTY_UID) == null 			? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_LOYALTY_UID), 
														loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_LOYALTY_DEAL_UID) == null 		? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_LOYALTY_DEAL_UID),
														loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_LOYALTY_NAME) == null 			? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_LOYALTY_NAME),
														loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_LOYALTY_DESCRIPTION) == null 	? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_LOYALTY_DESCRIPTION),
														loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_LOYALTY_CODE) == null 			? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_LOYALTY_CODE),
														loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_LOYALTY_BARCODE) == null 		? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_LOYALTY_BARCODE),
														loyalty_item.getInt(UserVouchersAndDeals.VOUCHERS_LOYALTY_CREDITS),
														loyalty_item.get(UserVouchersAndDeals.VOUCHERS_LOYALTY_EXPIRATION).equals(JSONObject.NULL) ? -1 : loyalty_item.getLong(UserVouchersAndDeals.VOUCHERS_LOYALTY_EXPIRATION)
													);
				} catch (JSONException e) {
					UALogger.logException(TAG, e);
					// One bad element discards the whole list, including items already built, so
					// callers get null rather than a partly filled array.
					return null;
				}
			}
			return items;
		}
		return null;
	}
	
	public DealVoucherItem[] getDealVouchers(){
		// Reads the home array, not the loyalty one, despite the local variable names.
		JSONArray loyalty_items = getJsonHomeVouchers();
		
		if(loyalty_items != null){
			int loyalty_item_count = loyalty_items.length();
			DealVoucherItem[] items = new DealVoucherItem[loyalty_item_count];
			
			for(int i = 0; i < loyalty_item_count; i ++){
				try {
					JSONObject loyalty_item = loyalty_items.getJSONObject(i);
					// The price stays -1 when the value is neither an Integer nor a Double, for
					// example a JSON null or a string.
					double price = -1;
					Object priceObj = loyalty_item.get(VOUCHERS_HOME_PRICE);
					// Rounds to two decimals through a format-and-parse round trip. Locale.US
					// fixes '.' as the decimal separator, so parseDouble can read the result on
					// devices with other locales. For example, 4.5678 formats to "4.57" and parses
					// to 4.57, and the integer 5 becomes "5.00", that is 5.0.
					DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
					if(priceObj != null){
						if(priceObj instanceof Integer){
							price = loyalty_item.getInt(VOUCHERS_HOME_PRICE);
							price = Double.parseDouble(df.format(price));
						}
						else if(priceObj instanceof Double){
							price = loyalty_item.getDouble(VOUCHERS_HOME_PRICE);
							price = Double.parseDouble(df.format(price));
						}
					}
					// The image object is required: if it is missing or not an object,
					// getJSONObject throws and the whole list becomes null.
					JSONObject image = loyalty_item.getJSONObject(UserVouchersAndDeals.IMAGE_TAG);
					
					items[i] = new DealVoucherItem(	loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_UID) == null 			? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_UID), 
													loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_CODE) == null 		? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_CODE),
													loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_DEAL_UID) == null 	? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_DEAL_UID),
													loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_HOME_UID) == null 	? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_HOME_UID),
													loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_NAME) == null 		? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_NAME),
													loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_DESCRIPTION) == null 	? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_DESCRIPTION),
													price,
													loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_BARCODE) == null		? "" : loyalty_item.getString(UserVouchersAndDeals.VOUCHERS_HOME_BARCODE),
													image.getString(UserVouchersAndDeals.VOUCHERS_HOME_IMAGE_SOURCE) == null 		? "" : image.getString(UserVouchersAndDeals.VOUCHERS_HOME_IMAGE_SOURCE),
													image.getString(UserVouchersAndDeals.VOUCHERS_HOME_IMAGE_THUMB) == null 		? "" : image.getString(UserVouchersAndDeals.VOUCHERS_HOME_IMAGE_THUMB)
														);
				} catch (JSONException e) {
					UALogger.logException(TAG, e);
					return null;
				}
			}
			return items;
		}
		return null;
	}
	
	public DealItem[] getLoyaltyDeals(){
		JSONArray loyalty_items = getJsonLoyaltyDeals();
		
		if(loyalty_items != null){
			int loyalty_item_count = loyalty_items.length();
			UALogger.log(TAG, "deal items: " + loyalty_item_count);
			DealItem[] items = new DealItem[loyalty_item_count];
			
			for(int i = 0; i < loyalty_item_count; i ++){
				try {
					JSONObject dealItem = loyalty_items.getJSONObject(i);
					UALogger.log(TAG, "Deal name: " + (dealItem.getString(UserVouchersAndDeals.DEAL_NAME) == null ? "" : dealItem.getString(UserVouchersAndDeals.DEAL_NAME)));
					// start, end, expiration and credits each turn a JSON null into -1, but a
					// missing key still throws from get and voids the whole result.
					items[i] = new DealItem(	dealItem.getString(UserVouchersAndDeals.DEAL_UID) == null		 		? "" : dealItem.getString(UserVouchersAndDeals.DEAL_UID), 
												dealItem.get(UserVouchersAndDeals.DEAL_START).equals(JSONObject.NULL) 			? -1 : dealItem.getLong(UserVouchersAndDeals.DEAL_START),
												dealItem.get(UserVouchersAndDeals.DEAL_END).equals(JSONObject.NULL) 			? -1 : dealItem.getLong(UserVouchersAndDeals.DEAL_END),
												dealItem.get(UserVouchersAndDeals.DEAL_EXPIRATION).equals(JSONObject.NULL) 		? -1 : dealItem.getLong(UserVouchersAndDeals.DEAL_EXPIRATION),
												dealItem.getString(UserVouchersAndDeals.DEAL_NAME) == null 						? "" : dealItem.getString(UserVouchersAndDeals.DEAL_NAME),
												dealItem.getString(UserVouchersAndDeals.DEAL_DESCRIPTION) == null 				? "" : dealItem.getString(UserVouchersAndDeals.DEAL_DESCRIPTION),
												dealItem.getString(UserVouchersAndDeals.DEAL_INSTRUCTIONS) == null 				? "" : dealItem.getString(UserVouchersAndDeals.DEAL_INSTRUCTIONS),
												dealItem.getString(UserVouchersAndDeals.DEAL_DISCLAIMER) == null 				? "" : dealItem.getString(UserVouchersAndDeals.DEAL_DISCLAIMER),
												dealItem.get(UserVouchersAndDeals.DEAL_CREDITS).equals(JSONObject.NULL) 		? -1 : dealItem.getInt(UserVouchersAndDeals.DEAL_CREDITS)
													);
				} catch (JSONException e) {
					UALogger.logException(TAG, e);
					return null;
				}
			}
			return items;
		}
		return null;
	}
	
	public Object[] getAllClientcardItems(){
		// Merged order is home vouchers first, then loyalty vouchers, then deals.
		ArrayList<Object> itemList=new ArrayList<>();
		
		// Each getter runs twice, once for the null test and once for the loop, so its JSON is
		// parsed twice. A null list simply adds nothing.
		if(getDealVouchers() != null){
			for(Object o : getDealVouchers()){
				itemList.add(o);
			}
		}
		if(getLoyaltyVouchers() != null){
			for(Object o : getLoyaltyVouchers()){
				itemList.add(o);
			}
		}
		if(getLoyaltyDeals() != null){
			for(Object o : getLoyaltyDeals()){
				itemList.add(o);
			}
		}
		
		// Copies into a plain Object array. The result is never null and is empty when nothing is
		// stored or every list failed.
		int i = 0;
		Object[] items = new Object[itemList.size()];
		for(Object o : itemList){
			items[i] = o;
			i++;
		}

		return items;
	}
	
	private JSONArray getJsonLoyaltyVouchers(){
		// Null or empty text means nothing is stored. Parse errors and a missing loyalty array are
		// caught and also give null.
		String jsonVouchers = sPref.getString(VOUCHERS_TAG);
		if(jsonVouchers != null && !jsonVouchers.isEmpty()){
			try {
				JSONObject vouchersObject 	= new JSONObject(jsonVouchers);
				return vouchersObject.getJSONArray(VOUCHERS_LOYALTY);
			} catch (Exception e) {
				UALogger.logException(TAG, e);
				return null;
			}
		}
		else{
			return null;
		}
	}
	
	private JSONArray getJsonHomeVouchers(){
		String jsonVouchers = sPref.getString(VOUCHERS_TAG);
		if(jsonVouchers != null && !jsonVouchers.isEmpty()){
			try {
				JSONObject vouchersObject 	= new JSONObject(jsonVouchers);
				return vouchersObject.getJSONArray(VOUCHERS_HOME);
			} catch (Exception e) {
				UALogger.logException(TAG, e);
				return null;
			}
		}
		else{
			return null;
		}
	}
	
	private JSONArray getJsonLoyaltyDeals(){
		String jsonDeals = sPref.getString(DEALS_TAG);
		if(jsonDeals != null && !jsonDeals.isEmpty()){
			try {
				// Deals are stored as a bare array, unlike vouchers, which sit inside an object
				// under the loyalty and home keys.
				return new JSONArray(jsonDeals);
			} catch (Exception e) {
				UALogger.logException(TAG, e);
				return null;
			}
		}
		else{
			return null;
		}
	}
	
	public void setVouchers(JSONObject jsonVouchers){
		// Replaces the whole stored voucher text at once. A null argument throws
		// NullPointerException from toString, and the getters need both the loyalty and home
		// arrays inside this object.
		sPref.put(VOUCHERS_TAG, jsonVouchers.toString());
	}
	
	public void setDeals(JSONArray jsonDeals){
		// Replaces the stored deals wholesale; the array is kept as its JSON text and parsed again
		// on each read.
		sPref.put(DEALS_TAG, jsonDeals.toString());
	}
	
}
