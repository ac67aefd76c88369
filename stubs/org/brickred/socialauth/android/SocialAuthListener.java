/* Stand-in for socialauth-android's SocialAuthListener (org.brickred.socialauth.android, not served): the outcome of
 * a provider call. Written from the app's callers (TwitterSharer). */
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
	void onExecute(String provider, T t);

	void onError(SocialAuthError error);
}
