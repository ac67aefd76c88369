/* Stand-in for socialauth-android's DialogListener (org.brickred.socialauth.android, not served): the outcome of an
 * authorization. Written from the app's callers (TwitterSharer). */
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {
	void onComplete(Bundle values);

	void onError(SocialAuthError error);

	void onCancel();

	void onBack();
}
