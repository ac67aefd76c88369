/*
 * Turns a clientcard unit's json into a colour scheme and three kinds of items. Deal vouchers come
 * from content.vouchers.home, loyalty vouchers from content.vouchers.loyalty, and deals from
 * content.deals. The constructor parses the json once and keeps it, and each getter walks it again
 * on every call and builds new objects. When a getter hits a JSONException, from a missing key or
 * a wrong type anywhere in its list, it logs locally and to ServerLog and returns null for the
 * whole list instead of a partial one. getAllVouchers joins the three lists and skips any that
 * came back null.
 */
package nl.obbetix.units.clientcard;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import nl.obbetix.helpers.ServerLog;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAModelClientcard extends UnitItem {

	/**
	 * --> Keys <-- json keys for clientcard.
	 */
	private static final String CC_CONTENT = "content";
	private static final String CC_COLOURSCHEME = "colorscheme";
	public static final String CC_VOUCHERS = "vouchers";
	public static final String CC_DEALS = "deals";
	public static final String CC_VOUCHERS_HOME = "home";
	public static final String CC_VOUCHERS_LOYALTY = "loyalty";

	public static final String CC_DEAL_UID = "uid";
	public static final String CC_DEAL_START = "start";
	public static final String CC_DEAL_EXPIRATION = "expiration";

	public static final String CC_DEAL_END = "end";
	public static final String CC_DEAL_NAME = "name";
	public static final String CC_DEAL_DESCRIPTION = "description";
	public static final String CC_DEAL_DISCLAIMER = "disclaimer";
	public static final String CC_DEAL_INSTRUCTIONS = "instructions";
	public static final String CC_DEAL_CREDITS = "credits";

	public static final String CC_VOUCHERS_HOME_UID = "uid";
	public static final String CC_VOUCHERS_HOME_DEAL_UID = "deal_uid";
	public static final String CC_VOUCHERS_HOME_HOME_UID = "home_uid";
	public static final String CC_VOUCHERS_HOME_NAME = "name";
	public static final String CC_VOUCHERS_HOME_CODE = "code";
	public static final String CC_VOUCHERS_HOME_DESCRIPTION = "description";
	public static final String CC_VOUCHERS_HOME_PRICE = "price";
	public static final String CC_VOUCHERS_HOME_IMAGE = "image";
	public static final String CC_VOUCHERS_HOME_IMAGE_THUMB = "thumb";
	public static final String CC_VOUCHERS_HOME_IMAGE_SOURCE = "source";
	public static final String CC_VOUCHERS_HOME_BARCODE = "barcode";

	public static final String CC_VOUCHERS_LOYALTY_UID = "uid";
	public static final String CC_VOUCHERS_LOYALTY_DEAL_UID = "deal_uid";
	public static final String CC_VOUCHERS_LOYALTY_CODE = "code";
	public static final String CC_VOUCHERS_LOYALTY_NAME = "name";
	public static final String CC_VOUCHERS_LOYALTY_DESCRIPTION = "description";
	public static final String CC_VOUCHERS_LOYALTY_CREDITS = "credits";
	public static final String CC_VOUCHERS_LOYALTY_EXPIRATION = "expiration";
	public static final String CC_VOUCHERS_LOYALTY_BARCODE = "barcode";

	public static final String CLIENT_CARD_UPDATE = "client-card-update";
	public static final String CLIENT_CARD_UPDATE_JSON = "clietncard-update-json";
	/**
	 * <-- Keys -->
	 */

	/**
	 * --> Variables <--
	 */
	private static final String TAG = "ClientcardModel.class";

	/**
	 * Parsed once in the constructor; an empty object when parsing fails.
	 */
	private JSONObject json;
	/**
	 * Used to build the colour scheme and for ServerLog calls.
	 */
	private Context context;

	public UAModelClientcard(Context context, String json) {
		super(context, json);
		this.context = context;
		try {
			// If parsing fails, json is left empty, so every later getter returns null.
			this.json = new JSONObject(json);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			this.json = new JSONObject();
		}
	}

	public UnitItem getSuper() {
		return this;
	}

	/**
	 * Get the clientcard colour scheme
	 * @return A clientcard colour scheme object
	 */
	protected ClientcardColourScheme getColourScheme() {
		ClientcardColourScheme scheme = null;
		try {
			// The colorscheme object is turned back into json text, because ClientcardColourScheme
			// is built from a string.
			scheme = new ClientcardColourScheme(context, json.getJSONObject(CC_COLOURSCHEME).toString());
		} catch (JSONException e) {
			ServerLog.send(
					 context, 
					 TAG, 
					 "getColourScheme()",
					 "JSONException prevented the clientcard colourscheme object from being returned",
					 "error");
			UALogger.logException(TAG, e);
		}
		// Null when colorscheme is missing or is not a json object.
		return scheme;
	}

	/**
	 * 
	 * @return Returns all deal vouchers
	 */
	public DealVoucherItem[] getDealVouchers() {
		DealVoucherItem[] items = null;
		try {
			// Reads content.vouchers.home; if any level is missing, the method throws and returns
			// null.
			JSONArray jsonDeals = json.getJSONObject(CC_CONTENT).getJSONObject(CC_VOUCHERS).getJSONArray(CC_VOUCHERS_HOME);
			items = new DealVoucherItem[jsonDeals.length()];
			for (int i = 0; i < jsonDeals.length(); i++) {
				JSONObject dealItem = jsonDeals.getJSONObject(i);
				// Every home voucher must have an image object; its source and thumb become the
				// last two constructor arguments.
				JSONObject imageItem = dealItem.getJSONObject(CC_VOUCHERS_HOME_IMAGE);
				double price = -1.0;		
				// get throws when the price key is absent. A json null arrives as JSONObject.NULL,
				// which is neither Integer nor Double, so the price stays -1.0, as it does for a
				// price given as text or as any other number type.
				Object priceObj = dealItem.get(CC_VOUCHERS_HOME_PRICE);
				// Locale.US symbols keep '.' as the decimal separator, so Double.parseDouble can
				// read the formatted text on any device locale. "#.00" rounds to two decimals:
				// 19.999 becomes "20.00" and then 20.0, and an Integer 5 becomes "5.00" and then
				// 5.0.
				DecimalFormat df = new DecimalFormat("#.00",
				        new DecimalFormatSymbols(Locale.US));
				if (priceObj != null) {
					if (priceObj instanceof Integer) {
						price = (double) dealItem.getInt(CC_VOUCHERS_HOME_PRICE);						
						price = Double.parseDouble(df.format(price));
					} else if (priceObj instanceof Double) {
						price = dealItem.getDouble(CC_VOUCHERS_HOME_PRICE);
						price = Double.parseDouble(df.format(price));
					}
				}
				// getString throws on a missing key, which ends the whole list. Arguments go in
				// the order uid, code, deal_uid, home_uid, name, description, price, barcode,
				// image source, thumb, which differs from the order of the key constants.
				items[i] = new DealVoucherItem(dealItem.getString(CC_VOUCHERS_HOME_UID) == null ? "" : dealItem.getString(CC_VOUCHERS_HOME_UID ),
						dealItem.getString(CC_VOUCHERS_HOME_CODE) == null ? "" : dealItem.getString(CC_VOUCHERS_HOME_CODE),
						dealItem.getString(CC_VOUCHERS_HOME_DEAL_UID) == null ? "" : dealItem.getString(CC_VOUCHERS_HOME_DEAL_UID),
						dealItem.getString(CC_VOUCHERS_HOME_HOME_UID) == null ? "" : dealItem.getString(CC_VOUCHERS_HOME_HOME_UID),
						dealItem.getString(CC_VOUCHERS_HOME_NAME) == null ? "" : dealItem.getString(CC_VOUCHERS_HOME_NAME),
						dealItem.getString(CC_VOUCHERS_HOME_DESCRIPTION) == null ? "" : dealItem.getString(CC_VOUCHERS_HOME_DESCRIPTION),
						price,
						dealItem.getString(CC_VOUCHERS_HOME_BARCODE) == null ? "" : dealItem.getString(CC_VOUCHERS_HOME_BARCODE),
						imageItem.getString(CC_VOUCHERS_HOME_IMAGE_SOURCE) == null ? "" : imageItem.getString(CC_VOUCHERS_HOME_IMAGE_SOURCE),
						imageItem.getString(CC_VOUCHERS_HOME_IMAGE_THUMB) == null ? "" : imageItem.getString(CC_VOUCHERS_HOME_IMAGE_THUMB)
						);
			}
		} catch (JSONException e) {
			ServerLog.send(
					 context, 
					 TAG, 
					 "getDealVouchers()",
					 "JSONException prevented the clientcard purchased deals from being returned",
					 "error");
			UALogger.logException(TAG, e);
			// Drops any partly filled array, so callers get either the full list or null.
			items = null;
		}
		return items;
	}

	/**
	 * 
	 * @return Returns all loyalty vouchers
	 */
	public LoyaltyVoucherItem[] getLoyaltyVouchers() {
		LoyaltyVoucherItem[] items = null;
		try {
			// Reads content.vouchers.loyalty.
			JSONArray jsonloyalties = json.getJSONObject(CC_CONTENT).getJSONObject(CC_VOUCHERS).getJSONArray(CC_VOUCHERS_LOYALTY);
			items = new LoyaltyVoucherItem[jsonloyalties.length()];
			for (int i = 0; i < jsonloyalties.length(); i++) {
				JSONObject dealItem = jsonloyalties.getJSONObject(i);
				// Credits and expiration map a json null to -1, but a missing key still throws.
				// Arguments go in the order uid, deal_uid, name, description, code, barcode,
				// credits, expiration.
				items[i] = new LoyaltyVoucherItem(dealItem.getString(CC_VOUCHERS_LOYALTY_UID) == null ? "" : dealItem.getString(CC_VOUCHERS_LOYALTY_UID),
						dealItem.getString(CC_VOUCHERS_LOYALTY_DEAL_UID) == null ? "" : dealItem.getString(CC_VOUCHERS_LOYALTY_DEAL_UID),
						dealItem.getString(CC_VOUCHERS_LOYALTY_NAME) == null ? "" : dealItem.getString(CC_VOUCHERS_LOYALTY_NAME),
						dealItem.getString(CC_VOUCHERS_LOYALTY_DESCRIPTION) == null ? "" : dealItem.getString(CC_VOUCHERS_LOYALTY_DESCRIPTION),
						dealItem.getString(CC_VOUCHERS_LOYALTY_CODE) == null ? "" : dealItem.getString(CC_VOUCHERS_LOYALTY_CODE),
						dealItem.getString(CC_VOUCHERS_LOYALTY_BARCODE) == null ? "" : dealItem.getString(CC_VOUCHERS_LOYALTY_BARCODE),
						dealItem.get(CC_VOUCHERS_LOYALTY_CREDITS).equals(JSONObject.NULL) ? -1 : dealItem.getInt(CC_VOUCHERS_LOYALTY_CREDITS),
						dealItem.get(CC_VOUCHERS_LOYALTY_EXPIRATION).equals(JSONObject.NULL) ? -1 : dealItem.getLong(CC_VOUCHERS_LOYALTY_EXPIRATION));
			}
		} catch (JSONException e) {
			ServerLog.send(
					 context, 
					 TAG, 
					 "getLoyaltyVouchers()",
					 "JSONException prevented the clientcard loyalty deals from being returned",
					 "error");
			UALogger.logException(TAG, e);
			items = null;
		}
		return items;
	}

	/**
	 * 
	 * @return Returns all deals
	 */
	public DealItem[] getDeals() {
		DealItem[] items = null;
		try {
			// Deals sit directly under content, not under vouchers.
			JSONArray jsonDeals = json.getJSONObject(CC_CONTENT).getJSONArray(CC_DEALS);
			items = new DealItem[jsonDeals.length()];
			for (int i = 0; i < jsonDeals.length(); i++) {
				JSONObject dealItem = jsonDeals.getJSONObject(i);
				// start, end, expiration and credits become -1 when their json value is null;
				// start, end and expiration are read as longs.
				items[i] = new DealItem(dealItem.getString(CC_DEAL_UID) == null ? "" : dealItem.getString(CC_DEAL_UID),
						dealItem.get(CC_DEAL_START).equals(JSONObject.NULL) ? -1 : dealItem.getLong(CC_DEAL_START),
						dealItem.get(CC_DEAL_END).equals(JSONObject.NULL) ? -1 : dealItem.getLong(CC_DEAL_END),
						dealItem.get(CC_DEAL_EXPIRATION).equals(JSONObject.NULL) ? -1 : dealItem.getLong(CC_DEAL_EXPIRATION),
						dealItem.getString(CC_DEAL_NAME) == null ? "" : dealItem.getString(CC_DEAL_NAME),
						dealItem.getString(CC_DEAL_DESCRIPTION) == null ? "" : dealItem.getString(CC_DEAL_DESCRIPTION),
						dealItem.getString(CC_DEAL_INSTRUCTIONS) == null ? "" : dealItem.getString(CC_DEAL_INSTRUCTIONS),
						dealItem.getString(CC_DEAL_DISCLAIMER) == null ? "" : dealItem.getString(CC_DEAL_DISCLAIMER),
						dealItem.get(CC_DEAL_CREDITS).equals(JSONObject.NULL) ? -1 : dealItem.getInt(CC_DEAL_CREDITS));
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			ServerLog.send(
					 context, 
					 TAG, 
					 "getDeals()",
					 "JSONException prevented the clientcard deals from being returned",
					 "error");
			UALogger.logException(TAG, e);
			items = null;
		}
		return items;
	}

	/**
	 * 
	 * @return All vouchers in the following order:
	 * 1. DealVoucher objects
	 * 2. LoyaltyVouchers objects
	 * 3. Deal objects
	 */
	public Object[] getAllVouchers() {
		ArrayList<Object> voucherList = new ArrayList<Object>();

		// The getters return null when the json could not be parsed
		DealVoucherItem[] dealVouchers = getDealVouchers();
		// Each list is added only when non-null, so one failed section is skipped without losing
		// the others. For example, 2 home vouchers, a failed loyalty list and 3 deals give 5
		// entries.
		if (dealVouchers != null) {
			for (DealVoucherItem o : dealVouchers) {
				voucherList.add(o);
			}
		}
		LoyaltyVoucherItem[] loyaltyVouchers = getLoyaltyVouchers();
		if (loyaltyVouchers != null) {
			for (LoyaltyVoucherItem o : loyaltyVouchers) {
				voucherList.add(o);
			}
		}
		DealItem[] deals = getDeals();
		if (deals != null) {
			for (DealItem o : deals) {
				voucherList.add(o);
			}
		}

		// Copies the list into a plain Object array in the same order; when nothing parsed, the
		// result is an empty array, not null.
		int i = 0;
		int size = voucherList.size();
		Object[] vouchers = new Object[size];
		for (Object o : voucherList) {
			vouchers[i] = o;
			++i;
		}

		return vouchers;
	}

}
