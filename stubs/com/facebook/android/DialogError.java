/* Stand-in for the old Facebook Android SDK's DialogError (com.facebook.android, not served): a dialog that failed
 * to load. Written from the app's callers (FacebookShare, which reads getMessage()). */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
