/*
 * Holds one contact record, built either from a JSON object or from a Parcel, and written back to
 * a Parcel so it can travel in an Intent extra. The JSON constructor turns missing or JSON-null
 * text fields into empty strings and a missing map flag into false, while id, latitude and
 * longitude are read without such defaults. The Parcel constructor and writeToParcel must handle
 * the fields in the same order and with the same types, and CREATOR is how Android calls that
 * constructor when unmarshalling.
 */
package nl.obbetix.units.contact;

import android.os.Parcel;
import android.os.Parcelable;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelContactItem implements Parcelable {

    private static final String TAG = ModelContactItem.class.getName();

    /**
     * Keys looked up in the JSON object given to the JSON constructor.
     */
    private static final String CONTACT_ID = "id";
    private static final String CONTACT_UID = "uid";
    private static final String CONTACT_NAME = "name";
    private static final String CONTACT_ADDRESS = "address";
    private static final String CONTACT_ADDITION = "addition";
    private static final String CONTACT_POSTCODE = "postalcode";
    private static final String CONTACT_CITY = "city";
    private static final String CONTACT_COUNTRY = "country";
    private static final String CONTACT_PHONE = "phone";
    private static final String CONTACT_MOBILE = "mobile";
    private static final String CONTACT_EMAIL = "email";
    private static final String CONTACT_COMMENT = "comment";
    private static final String CONTACT_HAS_MAP = "map";
    private static final String CONTACT_LATITUDE = "latitude";
    private static final String CONTACT_LONGITUDE = "longitude";

    private int id;
    private String uid;
    private String name;
    private String address;
    private String addition;
    private String postalcode;
    private String city;
    private String country;
    private String phone;
    private String mobile;
    private String email;
    private String comment;
    private boolean hasMap;
    /**
     * Stay 0.0 when the JSON constructor stops before reading them.
     */
    private float latitude = 0.0f;
    private float longitude = 0.0f;

    public ModelContactItem(Parcel parcel) {
        id = parcel.readInt();
        uid = parcel.readString();
        name = parcel.readString();
        address = parcel.readString();
        addition = parcel.readString();
        postalcode = parcel.readString();
        city = parcel.readString();
        country = parcel.readString();
        phone = parcel.readString();
        mobile = parcel.readString();
        email = parcel.readString();
        comment = parcel.readString();
        // hasMap is stored as the text "true" or "false"; Boolean.valueOf gives false for any
        // other text, including null.
        hasMap = Boolean.valueOf(parcel.readString()).booleanValue();
        latitude = parcel.readFloat();
        longitude = parcel.readFloat();
    }

    public ModelContactItem(JSONObject contact) {
        // The first JSONException ends the whole block: it is logged, and every field after the
        // failing key keeps its Java default (null for strings, false, 0).
        try {
            // getInt throws when id is absent or not numeric, so in that case no later field is
            // read.
            id = contact.getInt(CONTACT_ID);
            // isNull is true both for an absent key and for a JSON null, so either gives an empty
            // string.
            uid = contact.isNull(CONTACT_UID) ? "" : contact.getString(CONTACT_UID);
            name = contact.isNull(CONTACT_NAME) ? "" : contact.getString(CONTACT_NAME);
            address = contact.isNull(CONTACT_ADDRESS) ? "" : contact.getString(CONTACT_ADDRESS);
            addition = contact.isNull(CONTACT_ADDITION) ? "" : contact.getString(CONTACT_ADDITION);
            postalcode = contact.isNull(CONTACT_POSTCODE) ? "" : contact.getString(CONTACT_POSTCODE);
            city = contact.isNull(CONTACT_CITY) ? "" : contact.getString(CONTACT_CITY);
            country = contact.isNull(CONTACT_COUNTRY) ? "" : contact.getString(CONTACT_COUNTRY);
            phone = contact.isNull(CONTACT_PHONE) ? "" : contact.getString(CONTACT_PHONE);
            mobile = contact.isNull(CONTACT_MOBILE) ? "" : contact.getString(CONTACT_MOBILE);
            email = contact.isNull(CONTACT_EMAIL) ? "" : contact.getString(CONTACT_EMAIL);
            comment = contact.isNull(CONTACT_COMMENT) ? "" : contact.getString(CONTACT_COMMENT);
            hasMap = contact.isNull(CONTACT_HAS_MAP) ? false : contact.getBoolean(CONTACT_HAS_MAP);
            // getDouble throws when the key is absent; the cast to float keeps only about seven
            // significant digits of the coordinate.
            latitude = (float) contact.getDouble(CONTACT_LATITUDE);
            longitude = (float) contact.getDouble(CONTACT_LONGITUDE);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    public boolean hasMap() {
        return this.hasMap;
    }

    public int getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getAddreesLine() {
        return address;
    }

    public String getAddition() {
        return addition;
    }

    public String getPostalcode() {
        return postalcode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPhone() {
        return phone;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getComment() {
        return comment;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public static final Creator<ModelContactItem> CREATOR = new Creator<ModelContactItem>() {
        @Override
        public ModelContactItem createFromParcel(Parcel parcel) {
            return new ModelContactItem(parcel);
        }

        @Override
        public ModelContactItem[] newArray(int i) {
            return new ModelContactItem[i];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor read for read; a new field has to go at
        // the same place in both.
        dest.writeInt(this.id);
        dest.writeString(this.uid);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.addition);
        dest.writeString(this.postalcode);
        dest.writeString(this.city);
        dest.writeString(this.country);
        dest.writeString(this.phone);
        dest.writeString(this.mobile);
        dest.writeString(this.email);
        dest.writeString(this.comment);
        dest.writeString(String.valueOf(this.hasMap));
        dest.writeFloat(this.latitude);
        dest.writeFloat(this.longitude);
    }
}
