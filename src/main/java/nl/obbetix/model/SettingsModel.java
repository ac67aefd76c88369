package nl.obbetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsModel implements Parcelable {

	private static final String TAG = SettingsModel.class.getName();

	private JSONObject json;

	// MENU
	protected static String SETTINGS_TAG = "settings";
	private static String NAME_TAG = "name";
	private static String ICON_TAG = "icon";

	/**
	 * Wraps the "settings" object from the API. The json is kept as given and read on each getter
	 * call.
	 */
	protected SettingsModel(JSONObject json) {
		this.json = json;
	}

	// GETTERS
	/**
	 * Name of the application in the current settings
	 * 
	 * @return Name of the app, empty String in case name is not defined.
	 */
	public String getMenuName() {
		// Defaults to an empty String, so a missing name does not give null.
		String name = "";
		try {
			name = json.getString(NAME_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		return name;
	}

	/**
	 * Url of the image in the current settings menu
	 * 
	 * @return Url of the image, null in case the image is not defined
	 */
	public String getIcon() {
		// Unlike getMenuName, a missing icon gives null.
		String icon = null;
		try {
			icon = json.getString(ICON_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		return icon;
	}

	// ================== PARCELABLE ==================================

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The whole model travels as its JSON text. The parcel constructor parses this text back,
		// so the write and read order must stay the same.
		parcel.writeString(this.json.toString());
	}

	private SettingsModel(Parcel parcel) {
		final String jsonString = parcel.readString();
		try {
			// On a parse error the json stays null, and later getter calls on it will fail.
			this.json = new JSONObject(jsonString);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
	}

	public static final Parcelable.Creator<SettingsModel> CREATOR = new Parcelable.Creator<SettingsModel>() {
		public SettingsModel createFromParcel(Parcel parcel) {
			return new SettingsModel(parcel);
		}

		public SettingsModel[] newArray(int size) {
			return new SettingsModel[size];
		}
	};
}
