/* Stand-in for Google Play Services' ConnectionResult (com.google.android.gms.common, not served): the status codes
 * that GooglePlayServicesUtil (stand-in) answers with. Written from the app's callers (GCMRegistrationHelper). */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;

	private ConnectionResult() {
	}
}
