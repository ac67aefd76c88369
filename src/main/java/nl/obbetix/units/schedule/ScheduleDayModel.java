/*
 * One cell of the calendar grid: a day-of-month number and, for days the server returned, an
 * availability code and the day's JSON. The one-argument constructor is used for padding cells and
 * for days without data, and it marks them NULL (-1). Availability codes run from UNAVAILABLE (0)
 * through MAYBE_AVAILABLE (1) to AVAILABLE (2).
 */
package nl.obbetix.units.schedule;

import java.util.HashMap;
import java.util.Iterator;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDayModel {
    private static final String TAG = ScheduleDayModel.class.getName();
    private int availability;
    private String date;
    private int dayValue;
    private JSONObject dayObject;

    public static final String TIME_SLOTS_TAG = "timeslots";
    public static final String AVAILABILITY_TAG = "availability";
    public static final String DATE_TAG = "availability";

    public static final int UNAVAILABLE = 0;
    public static final int MAYBE_AVAILABLE = 1;
    public static final int AVAILABLE = 2;
    public static final int NULL = -1;

    protected ScheduleDayModel(int dayValue){
        this.dayValue = dayValue;
        this.availability = NULL;
    }

    /**
     * If reading the availability fails, the field keeps the int default 0, which equals
     * UNAVAILABLE rather than NULL.
     */
    protected ScheduleDayModel(JSONObject dayObject, int dayValue){
        this.dayObject = dayObject;
        this.dayValue = dayValue;
        try {
            this.availability = dayObject.getInt(AVAILABILITY_TAG);
            this.date = dayObject.getString(DATE_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    public int getAvailavility(){
        return availability;
    }

    /**
     * Maps each key of the "timeslots" object to its boolean. A missing object gives an empty map,
     * and a non-boolean value stops the loop, keeping only the entries read before it. A HashMap
     * does not keep the server's key order.
     */
    public HashMap<String, Boolean> getAvailableTimes(){
        HashMap<String, Boolean> times = new HashMap<String, Boolean>();
        try {
            JSONObject timeslots = dayObject.getJSONObject(TIME_SLOTS_TAG);
            for (Iterator it = timeslots.keys(); it.hasNext();) {
                String key = (String)it.next();
                boolean value = timeslots.getBoolean(key);
                times.put(key,value);
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return times;
    }

    public int getDayValue(){
        return dayValue;
    }
}
