/*
 * Holds one person's profile record and carries it between screens. The JSON constructor reads
 * each key, storing null for an absent or JSON-null text field, 0 for an absent, null or
 * text-typed birthdate or coordinate, and false for an absent map flag. The record is Parcelable:
 * writeToParcel and the Parcel constructor handle the fields in one fixed order, and CREATOR lets
 * Android rebuild it, as the detail fragment does from its arguments and the map click does when
 * passing it on. requireMap decides whether a location map is shown.
 */
package nl.obbetix.units.face;

import android.os.Parcel;
import android.os.Parcelable;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelFaceItem implements Parcelable {
    /**
     * Key names looked up in the JSON object passed to the constructor.
     */
    private static final String  FIRSTNAME_TAG = "firstname",
            PREPOSITION_TAG = "preposition",
            LASTNAME_TAG = "lastname",
            GENDER_TAG = "gender",
            FUNCTION_TAG = "function",
            IMAGE_TAG = "image",
            EMAIL_TAG = "email",
            EXTENSION_TAG = "extension",
            PHONE_TAG = "phone",
            MOBILE_TAG = "mobile",
            ADDRESS_TAG = "address",
            CITY_TAG = "city",
            POSTALCODE_TAG = "postalcode",
            COUNTRY_TAG = "country",
            BIOGRAPHY_TAG = "biography",
            BUILDING_TAG = "building",
            DEPARTMENT_TAG = "department",
            BIRTHDATE_TAG = "birthdate",
            LATITUDE_TAG = "latitude",
            LONGITUDE_TAG = "longitude",
            MAP_TAG = "map";

    /**
     * Tag passed to UALogger when a JSON field cannot be read.
     */
    private static final String TAG = ModelFaceItem.class.getName();

    /**
     * Each may be null; the detail page also treats the text "null" as absent.
     */
    private String  firstname,
                    preposition,
                    lastname,
                    gender,
                    function,
                    image,
                    email,
                    extension,
                    phone,
                    mobile,
                    address,
                    city,
                    postalcode,
                    country,
                    biography,
                    building,
                    department;

    /**
     * Read by the detail page as seconds since the epoch; 0 means no birthdate and hides that row.
     */
    private long birthdate;

    /**
     * Read as doubles and narrowed to float, so about seven significant digits are kept.
     */
    private float latitude, longitude;

    /**
     * Map flag from the JSON, false unless the key holds a value; requireMap also checks the
     * coordinates.
     */
    private boolean map = false;

    /**
     * isNull is true both for a missing key and for JSON null, so no getter is called on an absent
     * key. If a getter throws JSONException, it is logged and construction still completes: fields
     * assigned before the failing key keep their values, later ones stay null, 0 or false.
     */
    public ModelFaceItem(JSONObject employee) {
        try {
            this.firstname = (!employee.isNull(this.FIRSTNAME_TAG)) ? employee.getString(this.FIRSTNAME_TAG) : null;
            this.preposition = (!employee.isNull(this.PREPOSITION_TAG)) ? employee.getString(this.PREPOSITION_TAG) : null;
            this.lastname = (!employee.isNull(this.LASTNAME_TAG)) ? employee.getString(this.LASTNAME_TAG) : null;
            this.gender = (!employee.isNull(this.GENDER_TAG)) ? employee.getString(this.GENDER_TAG) : null;
            this.department = (!employee.isNull(this.DEPARTMENT_TAG)) ? employee.getString(this.DEPARTMENT_TAG) : null;
            this.function = (!employee.isNull(this.FUNCTION_TAG)) ? employee.getString(this.FUNCTION_TAG) : null;
            // A birthdate sent as text is stored as 0, like a missing one, so only numeric values
            // are kept.
            this.birthdate = (!employee.isNull(this.BIRTHDATE_TAG) && !(employee.get(BIRTHDATE_TAG) instanceof String)) ? employee.getLong(this.BIRTHDATE_TAG) : 0;
            this.biography = (!employee.isNull(this.BIOGRAPHY_TAG)) ? employee.getString(this.BIOGRAPHY_TAG) : null;
            this.image = (!employee.isNull(this.IMAGE_TAG)) ? employee.getString(this.IMAGE_TAG) : null;
            this.email = (!employee.isNull(this.EMAIL_TAG)) ? employee.getString(this.EMAIL_TAG) : null;
            this.phone = (!employee.isNull(this.PHONE_TAG)) ? employee.getString(this.PHONE_TAG) : null;
            this.extension = (!employee.isNull(this.EXTENSION_TAG)) ? employee.getString(this.EXTENSION_TAG) : null;
            this.mobile = (!employee.isNull(this.MOBILE_TAG)) ? employee.getString(this.MOBILE_TAG) : null;
            this.building = (!employee.isNull(this.BUILDING_TAG)) ? employee.getString(this.BUILDING_TAG) : null;
            this.address = (!employee.isNull(this.ADDRESS_TAG)) ? employee.getString(this.ADDRESS_TAG) : null;
            this.postalcode = (!employee.isNull(this.POSTALCODE_TAG)) ? employee.getString(this.POSTALCODE_TAG) : null;
            this.city = (!employee.isNull(this.CITY_TAG)) ? employee.getString(this.CITY_TAG) : null;
            this.country = (!employee.isNull(this.COUNTRY_TAG)) ? employee.getString(this.COUNTRY_TAG) : null;
            // Coordinates sent as text or missing become 0.0; getDouble's result is cast to float.
            this.latitude = (float) ((!employee.isNull(this.LATITUDE_TAG) && !(employee.get(LATITUDE_TAG) instanceof String)) ? employee.getDouble(this.LATITUDE_TAG) : 0.0);
            this.longitude = (float) ((!employee.isNull(this.LONGITUDE_TAG) && !(employee.get(LONGITUDE_TAG) instanceof String)) ? employee.getDouble(this.LONGITUDE_TAG) : 0.0);
            this.map = (!employee.isNull(this.MAP_TAG)) ? employee.getBoolean(this.MAP_TAG) : false;
        } catch(JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A change to one method must
     * be mirrored in the other, or values shift into the wrong fields.
     */
    public ModelFaceItem(Parcel parcel) {
        this.firstname = parcel.readString();
        this.preposition = parcel.readString();
        this.lastname = parcel.readString();
        this.gender = parcel.readString();
        this.department = parcel.readString();
        this.function = parcel.readString();
        this.birthdate = parcel.readLong();
        this.biography = parcel.readString();
        this.image = parcel.readString();
        this.email = parcel.readString();
        this.phone = parcel.readString();
        this.extension = parcel.readString();
        this.mobile = parcel.readString();
        this.building = parcel.readString();
        this.address = parcel.readString();
        this.postalcode = parcel.readString();
        this.city = parcel.readString();
        this.country = parcel.readString();
        this.latitude = parcel.readFloat();
        this.longitude = parcel.readFloat();
        // The flag travels as a single byte, 1 for true and 0 for false.
        this.map = parcel.readByte() == 1;
    }

    // Getters
    public String getFirstname() { return this.firstname;  }
    /**
     * Returns the field unchanged, null included.
     */
    public String getPreposition() { return (this.preposition == null) ? null : this.preposition; }
    public String getLastname() { return this.lastname;  }
    public String getGender() { return this.gender;  }
    public String getDepartment() { return this.department;  }
    public String getFunction() { return this.function;  }
    public long getBirthdate() { return this.birthdate; }
    public String getBiography() { return this.biography;  }
    public String getImage() { return this.image; }
    public String getEmail() { return this.email;  }
    public String getPhone() { return this.phone;  }
    public String getExtension() { return this.extension; }
    public String getMobile() { return this.mobile; }
    public String getBuilding() { return this.building;  }
    public String getAddress() { return this.address;  }
    public String getPostalcode() { return this.postalcode;  }
    public String getCity() { return this.city;  }
    public String getCountry() { return this.country;  }
    public float getLatitude() { return this.latitude;  }
    public float getLongitude() { return this.longitude;  }

    /**
     * A map is needed only when the flag is set and neither coordinate equals -1. Only -1 turns it
     * off; a coordinate stored as 0 by the JSON constructor does not.
     */
    public boolean requireMap() { return this.map && this.latitude != -1 && this.longitude != -1;  }


    @Override
    public String toString() {
        // Lists every field in the same order used for parcelling.
        return "firstname: " + this.firstname + ", "
            + "preposition: " + this.preposition + ", "
            + "lastname: " + this.lastname + ", "
            + "gender: " + this.gender + ", "
            + "department: " + this.department + ", "
            + "function: " + this.function + ", "
            + "birthdate: " + this.birthdate + ", "
            + "biography: " + this.biography + ", "
            + "image: " + this.image + ", "
            + "email: " + this.email + ", "
            + "phone: " + this.phone + ", "
            + "extension: " + this.extension + ", "
            + "mobile: " + this.mobile + ", "
            + "building: " + this.building + ", "
            + "address: " + this.address + ", "
            + "postalcode: " + this.postalcode + ", "
            + "city: " + this.city + ", "
            + "country: " + this.country + ", "
            + "latitude: " + this.latitude + ", "
            + "longitude: " + this.longitude + ", "
            + "map: " + this.map;
    }

    /**
     * Android uses this creator to rebuild items from a Parcel, for example when a Bundle or
     * Intent extra is read back.
     */
    public static final Parcelable.Creator<ModelFaceItem> CREATOR = new Parcelable.Creator<ModelFaceItem>() {
        public ModelFaceItem createFromParcel(Parcel in) {
            return new ModelFaceItem(in);
        }

        public ModelFaceItem[] newArray(int size) {
            return new ModelFaceItem[size];
        }
    };

    @Override
    public int describeContents() {
        // The record holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor; writeString accepts
        // null and the reader gets null back.
        dest.writeString(this.firstname);
        dest.writeString(this.preposition);
        dest.writeString(this.lastname);
        dest.writeString(this.gender);
        dest.writeString(this.department);
        dest.writeString(this.function);
        dest.writeLong(this.birthdate);
        dest.writeString(this.biography);
        dest.writeString(this.image);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.extension);
        dest.writeString(this.mobile);
        dest.writeString(this.building);
        dest.writeString(this.address);
        dest.writeString(this.postalcode);
        dest.writeString(this.city);
        dest.writeString(this.country);
        dest.writeFloat(this.latitude);
        dest.writeFloat(this.longitude);
        dest.writeByte((byte) (this.map ? 1 : 0));
    }
}
