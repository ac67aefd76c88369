package nl.obbetix.model.deals;

import android.os.Parcel;
import android.os.Parcelable;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for holding all the deal data from a JSON Array and implements the
 * android parcelable to transmit
 * 
 */
public class ModelDealItem implements Parcelable {

	public static final String DEAL_BUNDLE_CONSTANT = "dealItem";
	public static final String DEAL_IMAGE_PORT_TAG = "portrait";
	public static final String DEAL_IMAGE_LAND_TAG = "landscape";

	/**
	 * The object is kept by reference, not copied, so purchase() writes its flag into the caller's
	 * JSONObject.
	 */
	protected ModelDealItem(JSONObject deal) throws JSONException {
		this.json = deal;
	}

	/**
	 * Sets the PurchaseListener, which handles a purchase
	 * 
	 * @param listener
	 *            an implementation of the DealPurchaseListener
	 */
	public void setOnDealPurchseListener(DealPurchaseListener listener) {
		this.listener = listener;
	}

	/**
	 * Not parcelled, so an item recreated from a Parcel has no listener and purchase() will not be
	 * persisted.
	 */
	private DealPurchaseListener listener;

	private JSONObject json;

	public static final Parcelable.Creator<ModelDealItem> CREATOR = new Parcelable.Creator<ModelDealItem>() {
		public ModelDealItem createFromParcel(Parcel in) {
			return new ModelDealItem(in);
		}

		public ModelDealItem[] newArray(int size) {
			return new ModelDealItem[size];
		}
	};

	/**
	 * Extract ModelDealItem from the Parcel
	 *
	 * @param in
	 *            a Parcel
	 */
	private ModelDealItem(Parcel in) {
		// Reads back the single string written by writeToParcel; the order of reads and writes
		// must stay matched.
		String jsonString = in.readString();

		try {
			json = new JSONObject(jsonString);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
	}

	private static final String TAG = ModelDealItem.class.getName();

	private static final String DEAL_ID_TAG = "id";
	private static final String DEAL_UID_TAG = "uid";
	private static final String DEAL_START_TAG = "start";
	private static final String DEAL_END_TAG = "end";
	private static final String DEAL_EXPIRATION_TAG = "expiration";
	private static final String DEAL_IMAGE_TAG = "image";
	private static final String DEAL_NAME_TAG = "name";
	private static final String DEAL_DESCRIPTION_TAG = "description";
	private static final String DEAL_INSTRUCTIONS_TAG = "instructions";
	private static final String DEAL_DISCLAIMER_TAG = "disclaimer";
	private static final String DEAL_PRICE_TAG = "price";
	private static final String DEAL_CREDITS_TAG = "credits";
	private static final String PURCHASE_TAG = "purchased";

	/**
	 * Retrieves the id of the deal
	 * 
	 * @return The deal id.
	 */
	public int getId() {
		// Each numeric getter returns -1 when the key is missing or not convertible, so -1 cannot
		// be told apart from a real -1 value.
		int id = -1;

		try {
			id = json.getInt(DEAL_ID_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return -1;
		}

		return id;
	}

	/**
	 * Retrieves the uid of the deal
	 * 
	 * @return The deal uid.
	 */
	public String getUid() {
		String uid = null;

		try {
			uid = json.getString(DEAL_UID_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return null;
		}

		return uid;
	}

	/**
	 * Retrieves the start of a deal
	 * 
	 * @return The deal start.
	 */
	public long getStart() {
		long start = -1;

		try {
			start = json.getLong(DEAL_START_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return -1;
		}

		return start;
	}

	/**
	 * Retrieves the end of a deal
	 * 
	 * @return The deal end.
	 */
	public long getEnd() {
		long end = -1;

		try {
			end = json.getLong(DEAL_END_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return -1;
		}

		return end;
	}

	/**
	 * Retrieves the expiration of a deal
	 * 
	 * @return The deal expiration.
	 */
	public long getExpiration() {
		long expiration = -1;

		try {
			expiration = json.getLong(DEAL_EXPIRATION_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return -1;
		}

		return expiration;
	}

	/**
	 * Retrieves the url for the portrait image of the deal
	 * 
	 * @return The portrait image url.
	 */
	public String getImagePort() {
		String imageUrl = null;

		try {
			JSONObject jsonImg = json.getJSONObject(DEAL_IMAGE_TAG);
			imageUrl = jsonImg.getString(DEAL_IMAGE_PORT_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return null;
		}

		return imageUrl;
	}

	/**
	 * Retrieves the url for the landscape image of the deal
	 * 
	 * @return The landscape image url.
	 */
	public String getImageLand() {
		String imageUrl = null;

		try {
			JSONObject jsonImg = json.getJSONObject(DEAL_IMAGE_TAG);
			imageUrl = jsonImg.getString(DEAL_IMAGE_LAND_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return null;
		}

		return imageUrl;
	}

	/**
	 * Retrieves the name of the deal
	 * 
	 * @return The deal name.
	 */
	public String getName() {
		String name = null;

		try {
			name = json.getString(DEAL_NAME_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return null;
		}

		return name;
	}

	/**
	 * Retrieves the description of the deal
	 * 
	 * @return The deal description.
	 */
	public String getDescription() {
		String description = null;

		try {
			description = json.getString(DEAL_DESCRIPTION_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return null;
		}

		return description;
	}

	/**
	 * Retrieves the instructions of the deal
	 * 
	 * @return The deal instructions.
	 */
	public String getInstructions() {
		String instructions = null;

		try {
			instructions = json.getString(DEAL_INSTRUCTIONS_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return null;
		}

		return instructions;
	}

	/**
	 * Retrieves the disclaimer of the deal
	 * 
	 * @return The deal disclaimer.
	 */
	public String getDisclaimer() {
		String disclaimer = null;

		try {
			disclaimer = json.getString(DEAL_DISCLAIMER_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return null;
		}

		return disclaimer;
	}

	/**
	 * Retrieves the price of the deal
	 * 
	 * @return The deal price.
	 */
	public double getPrice() {
		double price = -1;

		try {
			price = json.getDouble(DEAL_PRICE_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return -1;
		}

		return price;
	}

	/**
	 * Retrieves the credits of the deal
	 * 
	 * @return The deal credit.
	 */
	public int getCredits() {
		int credits = -1;

		try {
			credits = json.getInt(DEAL_CREDITS_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return -1;
		}

		return credits;
	}

	/**
	 * Set the deal as being purchased
	 */
	public void purchase() {
		try {
			// The flag is set first so the listener sees the item already marked as purchased.
			json.put(PURCHASE_TAG, true);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}

		if (listener != null)
			listener.purchased(this);
	}

	/**
	 * Check if the deal has been purchased
	 * 
	 * @return boolean if the deal has been puchased
	 */
	public boolean hasBeenPurchased() {
		boolean purchased = false;

		try {
			// A missing key is logged and read as not purchased.
			purchased = json.getBoolean(PURCHASE_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}

		return purchased;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	/**
	 * Writes the ModelDealItem to a Parcel
	 *
	 * @param dest	a Parcel
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Only the JSON travels; the listener is dropped.
		dest.writeString(this.json.toString());
	}
}
