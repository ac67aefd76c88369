/*
 * Fetches one JSON object from a URL on a background thread and passes it to a Handler once the
 * task finishes. Only the first URL given to execute is used. On an IO or JSON failure the result
 * is null, and that null is still sent as the message object.
 */
package nl.obbetix.units.schedule;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import nl.obbetix.helpers.JSONParser;
import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

class DaysOfMonthGetter extends AsyncTask<String, Void, JSONObject> {
    private static final String TAG = DaysOfMonthGetter.class.getName();
    Handler handler;

    protected DaysOfMonthGetter(Handler handler){
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        Message msg = new Message();
        msg.obj = result;
        // dispatchMessage runs the handler's callback at once on the UI thread instead of queueing
        // it.
        handler.dispatchMessage(msg);
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
        String url = urls[0];
        JSONObject daysOfMonth = null;
        try {
            daysOfMonth = JSONParser.fetchDataFromUrl(url);
        } catch (IOException e) {
            UALogger.logException(TAG,e);
        } catch (JSONException e) {
            UALogger.logException(TAG,e);
        }
        return daysOfMonth;
    }
}
