/*
 * Wraps one car object of the hexon catalogue, answers each getter by reading its top-level fields
 * or its "details" object on demand, and keeps a label-to-value map of the details for display.
 * Both constructors go through parse, which stores the raw string for parcelling and falls back to
 * empty objects on bad or missing JSON, so the getters never meet a null json or details. The
 * public constructor builds the map from the details and the language. The Parcel constructor
 * instead restores the map from two parallel lists, so no language is needed when unparcelling.
 */
package nl.obbetix.units.hexon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One car of the hexon catalogue. The Parcel holds the car's JSON and the labelled detail rows, in
 * that order.
 */
public class ModelHexonCar implements Parcelable {

	private static final String TAG = ModelHexonCar.class.getName();
	private static final String LABEL_KEY_PREFIX = "catalog_hexon_label_";

	/**
	 * Kept verbatim so that writeToParcel can write the car as it arrived, without serialising
	 * json again.
	 */
	private String jsonString;
	private JSONObject json;
	private JSONObject details;
	private LinkedHashMap<String, String> detailMap = new LinkedHashMap<String, String>();

	/**
	 * Each key of the car's "details" becomes a row, labelled by the language key
	 * catalog_hexon_label_&lt;key&gt;.
	 */
	public ModelHexonCar(JSONObject carJson, UALanguage language) {
		// The object is parsed again from its string, not kept, so that jsonString and json always
		// hold the same data for parcelling.
		parse(carJson.toString());
		for (Iterator<String> it = details.keys(); it.hasNext();) {
			String key = it.next();
			// A label that two detail keys share keeps a single row, in the first key's place,
			// with the later key's value. optString turns a number such as 45000 into "45000".
			detailMap.put(language.getString(LABEL_KEY_PREFIX + key), details.optString(key));
		}
	}

	private ModelHexonCar(Parcel in) {
		parse(in.readString());
		ArrayList<String> labels = in.createStringArrayList();
		ArrayList<String> values = in.createStringArrayList();
		// labels and values were written from keySet and values of the same LinkedHashMap, so
		// index i in each list is one row, still in the details' order.
		for (int i = 0; i < labels.size(); i++) {
			detailMap.put(labels.get(i), values.get(i));
		}
	}

	private void parse(String jsonString) {
		this.jsonString = jsonString;
		try {
			json = new JSONObject(jsonString);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			// An unreadable string leaves an empty car: the getters then return null and the lists
			// come back empty, and nothing is thrown.
			json = new JSONObject();
		}
		details = json.optJSONObject("details");
		if (details == null) {
			details = new JSONObject();
		}
	}

	/** The value, or null when the key is missing. */
	private static String read(JSONObject object, String key) {
		// isNull is also true for a key whose value is JSON null, so that case also gives null
		// rather than the text "null".
		return object.isNull(key) ? null : object.optString(key);
	}

	private ArrayList<String> readImages(String key) {
		ArrayList<String> urls = new ArrayList<String>();
		JSONArray images = json.optJSONArray("images");
		// A car without an "images" array gives an empty list. Each entry's key, "thumb" or
		// "source", picks which address of the image goes into the list.
		for (int i = 0; images != null && i < images.length(); i++) {
			urls.add(images.optJSONObject(i).optString(key));
		}
		return urls;
	}

	public String getTitle() {
		return read(json, "title");
	}

	public String getName() {
		return read(json, "name");
	}

	public String getPrice() {
		return read(json, "price");
	}

	public String getThumb() {
		return read(json, "thumb");
	}

	public String getShop() {
		return read(json, "shop");
	}

	public ArrayList<String> getThumbs() {
		return readImages("thumb");
	}

	public ArrayList<String> getImageUrls() {
		return readImages("source");
	}

	public String getKm() {
		return read(details, "mileage");
	}

	public String getBrand() {
		return read(details, "brand");
	}

	public String getModel() {
		return read(details, "model");
	}

	public String getType() {
		return read(details, "type");
	}

	/** Label to value, in the order of the car's details. */
	public Map<String, String> getDetailMap() {
		return detailMap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jsonString);
		// Labels and values go out as two separate lists in the map's iteration order, which the
		// Parcel constructor relies on to pair them again.
		dest.writeStringList(new ArrayList<String>(detailMap.keySet()));
		dest.writeStringList(new ArrayList<String>(detailMap.values()));
	}

	public static final Parcelable.Creator<ModelHexonCar> CREATOR = new Parcelable.Creator<ModelHexonCar>() {
		public ModelHexonCar createFromParcel(Parcel in) {
			return new ModelHexonCar(in);
		}

		public ModelHexonCar[] newArray(int size) {
			return new ModelHexonCar[size];
		}
	};
}
