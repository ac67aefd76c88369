/*
 * Wraps one appointment-type JSON object and reads its name, uid, options and nested "types"
 * object on demand. Each getter parses again on every call. On a missing key or a wrong type, a
 * getter logs the error and returns null, or an empty list for options. AppointmentOptions wraps
 * one element of the "options" array and reads the same uid and name keys. getNextType wraps the
 * nested "types" object, so types can chain one level at a time.
 */
package nl.obbetix.units.schedule;

import java.util.ArrayList;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModAppointmentType {
    private static final String TAG = ModAppointmentType.class.getName();
    private static final String NAME_TAG = "name";
    private static final String UID_TAG = "uid";
    private static final String OPTIONS_TAG = "options";
    private static final String TYPE_TAG = "types";

    private JSONObject appointmentObj;

    protected ModAppointmentType(JSONObject appointmentObj){
        this.appointmentObj = appointmentObj;
    }

    public ModAppointmentType getNextType() {
        ModAppointmentType type = null;
        try {
            // "types" must be a JSON object here; an array or a missing key makes this return
            // null.
            type = new ModAppointmentType(appointmentObj.getJSONObject(TYPE_TAG));
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return type;
    }

    public ArrayList<AppointmentOptions> getAppointmentOptions(){
        ArrayList<AppointmentOptions> result = new ArrayList<AppointmentOptions>();
        try {
            JSONArray optionsArray = appointmentObj.getJSONArray(OPTIONS_TAG);
            // If an element is not a JSON object, the loop stops there and the list keeps only the
            // options before it.
            for(int i=0;i<optionsArray.length();i++){
                result.add(new AppointmentOptions(optionsArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return result;
    }

    public String getName(){
        String name = null;
        try {
            name = appointmentObj.getString(NAME_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return name;
    }

    public String getUid() {
        String uid = null;
        try {
            uid = appointmentObj.getString(UID_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return uid;
    }

    /**
     * A non-static inner class, so each option holds a reference to the type that created it.
     * getAppointmentOptions builds one per array element.
     */
    public class AppointmentOptions {

        JSONObject optionsObject;

        public AppointmentOptions(JSONObject optionsObject){
            this.optionsObject = optionsObject;
        }

        public String getUid() {
            String uid = null;
            try {
                uid = optionsObject.getString(UID_TAG);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
            return uid;
        }

        public String getName(){
            String name = null;
            try {
                name = optionsObject.getString(NAME_TAG);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
            return name;
        }
    }
}
