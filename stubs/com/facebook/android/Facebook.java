/* Stand-in for the old Facebook Android SDK's Facebook class (com.facebook.android.Facebook, not served): a plain
 * sign-in and posting service. dialog() completes at once: the listener's onComplete gets a Bundle with a made-up
 * "post_id" ("<appId>_<counter>"). Tests read the last dialog from lastAppId, lastAction and lastParams.
 * Written from the app's callers (FacebookShare). */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {

	/** Listener of a dialog's outcome. */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** For tests: the app id, action and parameters of the last dialog (null before the first one). */
	public static String lastAppId;
	public static String lastAction;
	public static Bundle lastParams;

	/** For tests: how many dialogs were completed (also the number in the last post_id). */
	public static int dialogCount = 0;

	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		lastAppId = appId;
		lastAction = action;
		lastParams = parameters == null ? new Bundle() : new Bundle(parameters);
		dialogCount++;

		// Completes at once, where the SDK first shows a web dialog.
		Bundle values = new Bundle();
		values.putString("post_id", appId + "_" + dialogCount);
		if (listener != null) {
			listener.onComplete(values);
		}
	}
}
