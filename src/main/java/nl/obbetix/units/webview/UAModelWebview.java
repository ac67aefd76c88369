/*
 * Reads the webview unit's settings from the item's JSON content object: "url" for the page to
 * load and "script" for JavaScript run after each page load. Each getter logs any failure, such as
 * a missing entry, and returns null, so callers must handle null.
 */
package nl.obbetix.units.webview;

import android.content.Context;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

public class UAModelWebview extends UnitItem {
	
	
	private static final String TAG = "WebviewModel.class";
	
	public static final String CONTENT = "content";
	public static final String WEBVIEW_TYPE = "webview";
	public static final String URL_TAG = "url";
	public static final String SCRIPT_TAG = "script";

	public UAModelWebview(Context mContext, String pJsonString) {
		super(mContext, pJsonString);
	}
	
	protected String getUrl() {
		String return_value = null;
		try {
			return_value = getJsonContentObject().getString(URL_TAG);
		} catch(Exception e) {
			UALogger.logException(TAG, e);
		}
		return return_value;
	}
	
	protected String getStyleScript() {
		String return_value = null;
		try {
			return_value = getJsonContentObject().getString(SCRIPT_TAG);
		} catch(Exception e) {
			UALogger.logException(TAG, e);
		}
		return return_value;
	}

}
