package nl.obbetix.units.markup;

import android.content.Context;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

import org.json.JSONObject;

/**
 * Model class that handles data for Markup units
 *
 */
public class UAModelMarkup extends UnitItem {

    public final static  String MARKUP_TYPE = "markup",
                                MARKUP_DATA = "markup",
                                CONTENT = "content";
    private final static String TAG = "WebviewModel.class";

    /**
     * Constructor method
     * @param context: What context the item is called from
     * @param JsonDataString: JSON data received from server
     */
    public UAModelMarkup(Context context, String JsonDataString){
        super(context, JsonDataString);
    }

    /**
     * Returns markup data
     */
    public String getMarkup(){
        String markup = "";
        try {
            JSONObject obj = getJsonData().getJSONObject(CONTENT);
            markup = obj.getString(MARKUP_DATA);
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return markup;
    }
}
