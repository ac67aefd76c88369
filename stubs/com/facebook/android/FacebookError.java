/* Stand-in for the old Facebook Android SDK's FacebookError (com.facebook.android, not served): an error answer of
 * Facebook. An Exception, as the app logs it as one. Written from the app's callers (FacebookShare). */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
