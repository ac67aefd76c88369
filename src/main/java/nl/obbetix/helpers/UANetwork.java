/*
 * Reports whether the active network is connected; a missing ConnectivityManager or no active
 * network both give false, and isConnectingToInternet is the same check.
 */
package nl.obbetix.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the active network is connected. */
public class UANetwork {

	public static boolean isAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isConnectingToInternet(Context context) {
		return isAvailable(context);
	}
}
