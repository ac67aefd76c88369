package nl.obbetix.units.schedule;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import nl.obbetix.logging.UALogger;
import nl.obbetix.volvoniham.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ModBranchLocation: Model class for branch location data
 * Is capable of retrieving schedule data by month
 */
public class ModBranchLocation {


    private static final String TAG = ModBranchLocation.class.getName();
    private static final String PHONE_TAG = "phone";
    private static final String EMAIL_TAG = "email";
    private static final String TYPES_TAG = "types";
    private static final String UID_TAG = "uid";

    private int lastMonthRequested;

    /**
     * URL to retrieve availability data from: base_api_url + schedule_availability_url
     */
    private static String DAY_AVAILABILITY_URL;

    private ArrayList<ScheduleDayModel> scheduleDays;
    private ArrayList<ScheduleDayModel> dayObjects;
    private Calendar sessionCalendar;
    private JSONArray typesArray;
    private String phone;
    private String email;
    private String uid;

    /**
     * Constructor
     * @param context: for the URL resources.
     * @param locationObject: JSON data for the location.
     */
    protected ModBranchLocation(Context context, JSONObject locationObject) {
        DAY_AVAILABILITY_URL = context.getString(R.string.base_api_url) + context.getString(R.string.schedule_availability_url);
        try {
            email = locationObject.getString(EMAIL_TAG);
            phone = locationObject.getString(PHONE_TAG);
            typesArray = locationObject.getJSONArray(TYPES_TAG);
            uid = locationObject.getString(UID_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        lastMonthRequested = -1;
        dayObjects = new ArrayList<ScheduleDayModel>();
        scheduleDays = new ArrayList<ScheduleDayModel>();
    }

    /**
     * Method: getUid()
     * @return returns the unique identifier of the branch
     */
    public String getUid() {
        return uid;
    }

    /**
     * Method: getEmail()
     * @return emailadress from the location
     */
    public String getEmail() {
        return email;
    }

    /**
     * Method: getDayObjects
     * @param dayValue: integer value of the date, in the month fetched last
     * @return ScheduleDayModel with all availability data if you require more.
     */
    public ScheduleDayModel getDayObjects(int dayValue) {
        return dayObjects.get(dayValue - 1);
    }

    /**
     * Method: getType
     * @param uid: identifier of the required type
     * @return ModAppointmentTpe object
     */
    public ModAppointmentType getType(String uid) {
        ArrayList<ModAppointmentType> types = getTypesObjects();
        for (ModAppointmentType type : types) {
            if (type.getUid().equals(uid)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Method: getTypesObjects
     * @return Array of ModappointmentType Objects, one for each type
     */
    public ArrayList<ModAppointmentType> getTypesObjects() {
        ArrayList<ModAppointmentType> types = new ArrayList<ModAppointmentType>();
        for (int i = 0; i < typesArray.length(); i++) {
            try {
                types.add(new ModAppointmentType(typesArray.getJSONObject(i)));
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }
        return types;
    }

    /**
     * Method: getSessionCalendar
     * @return the calendar instance of this location
     */
    public Calendar getSessionCalendar() {
        if (sessionCalendar == null) {
            sessionCalendar = Calendar.getInstance();
        }
        return sessionCalendar;
    }

    /**
     * Method: getDailyAvailavbilityByMonth
     * Async method to retrieve availability data.
     * @param calendarHandler: callback message sent when data is fetched.
     */
    public void getDailyAvailavbilityByMonth(final Handler calendarHandler) {
        final Calendar displayCalendar = (Calendar) sessionCalendar.clone();
        final int year = displayCalendar.get(Calendar.YEAR);
        final int month = displayCalendar.get(Calendar.MONTH);

        if (month == lastMonthRequested && scheduleDays != null) {
            Message msg = new Message();
            msg.obj = scheduleDays;
            calendarHandler.dispatchMessage(msg);
        } else {

            lastMonthRequested = sessionCalendar.get(Calendar.MONTH);
            scheduleDays = new ArrayList<ScheduleDayModel>();
            dayObjects = new ArrayList<ScheduleDayModel>();
            final ArrayList<ScheduleDayModel> requestedDays = scheduleDays;

            displayCalendar.set(Calendar.DAY_OF_MONTH, 1);

            // Grid starts on the Monday on or before the first day of the month
            while (displayCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                displayCalendar.add(Calendar.DAY_OF_MONTH, -1);
            }

            String url = DAY_AVAILABILITY_URL + "/" + uid + "/" + year + "/" + (month + 1);

            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    JSONObject JSONdaysOfMonth = (JSONObject) msg.obj;
                    if (requestedDays != scheduleDays) {
                        // Another month was asked for meanwhile; its own answer fills the grid
                        return false;
                    }
                    if (JSONdaysOfMonth == null) {
                        // Not fetched: the month's days show as inactive, and the next request fetches it again
                        JSONdaysOfMonth = new JSONObject();
                        lastMonthRequested = -1;
                    }

                    while (displayCalendar.get(Calendar.MONTH) != month) {
                        scheduleDays.add(new ScheduleDayModel(displayCalendar.get(Calendar.DATE)));
                        displayCalendar.add(Calendar.DATE, 1);
                    }

                    while (displayCalendar.get(Calendar.MONTH) == month) {
                        int dayOfMonth = displayCalendar.get(Calendar.DATE);
                        String dayKey = String.valueOf(dayOfMonth);
                        if (dayOfMonth < 10) {
                            dayKey = "0" + dayKey;
                        }
                        String monthKey = String.valueOf(month + 1);
                        if (month + 1 < 10) {
                            monthKey = "0" + monthKey;
                        }

                        String dayObjectKey = year + "-" + monthKey + "-" + dayKey;
                        JSONObject jsonDay;
                        try {
                            jsonDay = JSONdaysOfMonth.getJSONObject(dayObjectKey);
                            ScheduleDayModel day = new ScheduleDayModel(jsonDay,dayOfMonth);
                            scheduleDays.add(day);
                            dayObjects.add(day);
                        } catch (JSONException e) {
                            UALogger.logException(TAG, e);
                            ScheduleDayModel day = new ScheduleDayModel(dayOfMonth);
                            scheduleDays.add(day);
                            dayObjects.add(day);
                        }

                        displayCalendar.add(Calendar.DATE, 1);

                    }
                    // Pad to a full six-week grid
                    while (scheduleDays.size() < 42) {
                        scheduleDays.add(new ScheduleDayModel(displayCalendar.get(Calendar.DAY_OF_MONTH)));
                        displayCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    msg.obj = scheduleDays;
                    calendarHandler.dispatchMessage(msg);
                    return false;
                }
            });
            new DaysOfMonthGetter(handler).execute(url);
        }
    }
}
