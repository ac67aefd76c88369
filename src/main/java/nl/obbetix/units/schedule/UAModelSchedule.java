package nl.obbetix.units.schedule;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of the schedule unit, as UnitModelManager builds it; ScheduleModel does the parsing.
 */
public class UAModelSchedule extends ScheduleModel {

	/**
	 * A string that is not a JSON object throws here, before ScheduleModel sees it.
	 */
	public UAModelSchedule(Context context, String jsonString) throws JSONException {
		super(context, new JSONObject(jsonString));
	}
}
