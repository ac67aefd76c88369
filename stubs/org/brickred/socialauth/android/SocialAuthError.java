/* Stand-in for socialauth-android's SocialAuthError (org.brickred.socialauth.android, not served).
 * Written from the app's callers (TwitterSharer). */
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {

	private static final long serialVersionUID = 1L;

	public SocialAuthError(String message, Exception cause) {
		super(message, cause);
	}
}
