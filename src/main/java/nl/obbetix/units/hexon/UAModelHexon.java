package nl.obbetix.units.hexon;

import android.content.Context;

import java.util.ArrayList;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UnitItem;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Model of the hexon car catalogue unit: the cars of content.cars.
 */
public class UAModelHexon extends UnitItem {

	private static final String TAG = UAModelHexon.class.getName();
	private static final String CARS_TAG = "cars";

	/** Static, so the email form can name the unit; the last hexon model built wins. */
	private static String unitUid;

	public UAModelHexon(Context context, String jsonString) {
		super(context, jsonString);
		// Every construction overwrites the static uid, so with two hexon units getUnitUid gives
		// the uid of the one built last.
		unitUid = getUid();
	}

	public static String getUnitUid() {
		return unitUid;
	}

	/**
	 * The cars of the content; an unreadable entry ends the list there.
	 */
	public ArrayList<ModelHexonCar> getCars() {
		ArrayList<ModelHexonCar> cars = new ArrayList<ModelHexonCar>();
		// The language is fetched once and labels the details of every car in this call.
		UALanguage language = UAModel.getInstance(getContext()).getLanguage();
		try {
			// A content without a "cars" array gives an empty list. A non-object entry throws at
			// getJSONObject, and the cars read before it are kept.
			JSONArray carArray = getJsonContentObject().getJSONArray(CARS_TAG);
			for (int i = 0; i < carArray.length(); i++) {
				cars.add(new ModelHexonCar(carArray.getJSONObject(i), language));
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		return cars;
	}
}
