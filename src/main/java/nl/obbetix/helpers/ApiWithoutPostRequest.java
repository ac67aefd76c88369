package nl.obbetix.helpers;

import android.content.Context;
import android.os.Handler;

/**
 * A GET on the API with the ApiRequest answer contract: arg1 1 with the JSON, 0 with an
 * ApiRequest.ApiError, -1 on failure.
 */
public class ApiWithoutPostRequest {

	/**
	 * Without a progress dialog.
	 */
	public static void makeRequestForResponse(String url, Context context, String security, Handler handler) {
		makeRequestForResponse(false, url, context, security, handler);
	}

	public static void makeRequestForResponse(boolean showProgress, String url, Context context, String security, Handler handler) {
		// A null body makes ApiRequest.open issue a GET instead of a POST.
		new ApiRequest(showProgress, url, context, null, handler).execute();
	}
}
