/* Stand-in for socialauth-android's SocialAuthAdapter (org.brickred.socialauth.android, not served): a plain sign-in
 * service. authorize() signs in at once (the listener's onComplete); updateStatus() posts at once (onExecute with
 * status 200). Written from the app's callers (TwitterSharer). */
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;

public class SocialAuthAdapter {

	public enum Provider {
		TWITTER("twitter");

		private final String name;

		Provider(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private final DialogListener listener;
	private Provider provider;

	public SocialAuthAdapter(DialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Calls onComplete at once, whereas socialauth-android first shows a web sign-in dialog.
	 */
	public void authorize(Context context, Provider provider) {
		this.provider = provider;
		Bundle values = new Bundle();
		values.putString("provider", provider.toString());
		listener.onComplete(values);
	}

	public void updateStatus(String message, SocialAuthListener<Integer> statusListener, boolean shareAll) {
		if (provider == null) {
			statusListener.onError(new SocialAuthError("Not authorized", null));
			return;
		}
		statusListener.onExecute(provider.toString(), Integer.valueOf(200));
	}
}
