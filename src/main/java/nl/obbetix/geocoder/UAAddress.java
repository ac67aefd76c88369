/*
 * Holds one address as a JSONObject keyed by the public constants, and that object is also its
 * parcel form. An address is built either from a geocoder result, by picking street, number,
 * postal code, city and country out of address_components, or from a flat object that uses this
 * class's own keys, such as one from toJsonObject. Getters read the object and log a missing or
 * mistyped key, returning null, an empty string or -1 in its place. Parcelling writes the object
 * as one JSON string, and CREATOR parses it back.
 */
package nl.obbetix.geocoder;

import android.os.Parcel;
import android.os.Parcelable;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAAddress implements Parcelable
{
	/**
	 * The single store for all fields: both constructors and the setters write here, and every
	 * getter reads from it.
	 */
	private JSONObject js;
	public static final String STREET = "street";
	public static final String HOUSE_NUMBER = "house_number";
	public static final String ADDITION = "addition";
	public static final String POSTAL_CODE = "postal_code";
	public static final String CITY = "city";
	public static final String LONGITUDE = "logitude";
	public static final String LATITUDE = "latitude";
	public static final String COUNTRY_NAME = "country_name";
	public static final String COUNTRY_CODE = "country_code";
	public static final String MAX_LINES = "max_address_lines";
	public static final String FORMATTED_ADDRESS_STREET = "formatted_address_street";
	public static final String FORMATTED_ADDRESS_POSTAL = "formatted_address_postal";
	public static final String FORMATTED_ADDRESS = "formatted_address";
	public static final String DISPLAY_ADDRESS = "display_address";
	public static final String FEATURE = "feature";

	private static final String LOCALITY_TAG = "locality";
	private static final String ADDRESS_COMPONENTS_TAG = "address_components";
	private static final String FORMATTED_ADDRESS_TAG = "formatted_address";
	private static final String TYPES_TAG = "types";
	private static final String ROUTE_TAG = "route";
	private static final String LONG_NAME_TAG = "long_name";
	private static final String COUNTRY_TAG = "country";
	private static final String POSTAL_CODE_TAG = "postal_code";
	private static final String STREET_NUMBER_TAG = "street_number";
	private static final String TAG = UAAddress.class.getName();

	public static final Parcelable.Creator<UAAddress> CREATOR = new Parcelable.Creator<UAAddress>()
	{
		@Override
		public UAAddress createFromParcel(Parcel in)
		{
			return new UAAddress(in);
		}

		@Override
		public UAAddress[] newArray(int size)
		{
			return new UAAddress[size];
		}
	};

	public UAAddress(JSONObject addressJson)
	{
		this.js = new JSONObject();

		String formatted_address = "";
		try
		{

			// Whether address_components is present decides which form the input is in.
			if (addressJson.has(ADDRESS_COMPONENTS_TAG))
			{
				JSONArray jsonAddressComponentArray = addressJson.getJSONArray(ADDRESS_COMPONENTS_TAG);
				for (int i = 0; i < jsonAddressComponentArray.length(); i++)
				{
					JSONObject jsonComponent = jsonAddressComponentArray.getJSONObject(i);

					// A component without types or long_name throws, which ends the parse with
					// only the fields found so far and no formatted address.
					JSONArray types = jsonComponent.getJSONArray(TYPES_TAG);
					// A component can carry several types, and each match writes its long_name; a
					// later component of the same type overwrites an earlier one.
					for (int j = 0; j < types.length(); j++)
					{
						String type = jsonComponent.getJSONArray(TYPES_TAG).getString(j);

						if (type.equals(ROUTE_TAG))
						{
							this.js.put(STREET, jsonComponent.getString(LONG_NAME_TAG));
						}
						if (type.equals(COUNTRY_TAG))
						{
							this.js.put(COUNTRY_NAME, jsonComponent.getString(LONG_NAME_TAG));
						}
						if (type.equals(POSTAL_CODE_TAG))
						{
							this.js.put(POSTAL_CODE, jsonComponent.getString(LONG_NAME_TAG));
						}
						if (type.equals(LOCALITY_TAG))
						{
							this.js.put(CITY, jsonComponent.getString(LONG_NAME_TAG));
						}
						if (type.equals(STREET_NUMBER_TAG))
						{
							this.js.put(HOUSE_NUMBER, jsonComponent.getString(LONG_NAME_TAG));
						}
					}
				}

				if (this.js.has(HOUSE_NUMBER))
				{
					// Breaks the line after the house number: with number "1", "Damrak 1, 1012 LG
					// Amsterdam, Netherlands" becomes "Damrak 1 \n1012 LG Amsterdam, Netherlands".
					// Every occurrence of "1, " is replaced.
					formatted_address = addressJson.getString(FORMATTED_ADDRESS_TAG).replace(this.js.getString(HOUSE_NUMBER) + ", ",
							this.js.getString(HOUSE_NUMBER) + " \n");
				}
				else if (this.js.has(STREET))
				{
					formatted_address = addressJson.getString(FORMATTED_ADDRESS_TAG).replace(this.js.getString(STREET) + ", ",
							this.js.getString(STREET) + " \n");
				}
				else
				{
					formatted_address = addressJson.getString(FORMATTED_ADDRESS_TAG);
				}

				// FORMATTED_ADDRESS_TAG and FORMATTED_ADDRESS are the same string, so
				// getFormattedAddress finds this value. This path sets no coordinates, so the
				// latitude and longitude getters return -1.
				this.js.put(FORMATTED_ADDRESS_TAG, formatted_address);
			}
			else
			{
				// A missing key is left out; the keys that follow are still copied.
				this.js.putOpt(STREET, addressJson.opt(STREET));
				this.js.putOpt(HOUSE_NUMBER, addressJson.opt(HOUSE_NUMBER));
				this.js.putOpt(POSTAL_CODE, addressJson.opt(POSTAL_CODE));
				this.js.putOpt(CITY, addressJson.opt(CITY));
				this.js.putOpt(COUNTRY_NAME, addressJson.opt(COUNTRY_NAME));
				this.js.putOpt(FORMATTED_ADDRESS, addressJson.opt(FORMATTED_ADDRESS));
				this.js.putOpt(ADDITION, addressJson.opt(ADDITION));
				this.js.putOpt(LATITUDE, addressJson.opt(LATITUDE));
				this.js.putOpt(LONGITUDE, addressJson.opt(LONGITUDE));

			}
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
	}

	private UAAddress(Parcel in)
	{
		String jsonString = in.readString();
		try
		{
			// Reverses writeToParcel, which writes the whole object as one string.
			this.js = new JSONObject(jsonString);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
	}

	public void setHouseNumber(int number)
	{
		try
		{
			this.js.put(HOUSE_NUMBER, number);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
	}

	public int getHouseNumber()
	{
		int houseNumber = -1;
		try
		{
			// getInt also accepts numeric strings, such as the geocoder's "12"; a value like "12a"
			// throws and gives -1.
			houseNumber = this.js.getInt(HOUSE_NUMBER);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
		return houseNumber;
	}

	public void setAddition(String add)
	{
		try
		{
			this.js.put(ADDITION, add);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
	}

	public String getAddition()
	{
		String addition = null;
		try
		{
			addition = this.js.getString(ADDITION);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
		return addition;
	}

	public String getFormattedAddress()
	{
		String formattedAddress = null;
		try
		{
			formattedAddress = this.js.getString(FORMATTED_ADDRESS);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
		return formattedAddress;
	}

	public String getCountryName()
	{
		// Unlike the other string getters, a missing country yields an empty string instead of
		// null.
		String country = "";
		try
		{
			country = this.js.getString(COUNTRY_NAME);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
		return country;
	}

	public String getPostalCode()
	{
		String postal = null;
		try
		{
			postal = this.js.getString(POSTAL_CODE);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
		return postal;
	}

	public double getLatitude()
	{
		double latitude = -1;
		try
		{
			latitude = this.js.getDouble(LATITUDE);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
		return latitude;
	}

	public double getLongitude()
	{
		double longitude = -1;
		try
		{
			longitude = this.js.getDouble(LONGITUDE);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
		return longitude;
	}

	public String getCity()
	{
		String city = null;
		try
		{
			city = this.js.getString(CITY);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
		return city;
	}

	public String getStreet()
	{
		String street = null;
		try
		{
			street = this.js.getString(STREET);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
		return street;
	}

	public String getHousenumber()
	{
		String number = null;
		try
		{
			number = this.js.getString(HOUSE_NUMBER);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}
		return number;
	}

	public JSONObject toJsonObject()
	{
		// Returns the internal object itself, so any change made through it changes this address
		// too.
		return this.js;
	}

	@Override
	public int describeContents()
	{
		// Nothing special such as a file descriptor is written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.js.toString());
	}
}
