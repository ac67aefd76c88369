/*
 * Sends a log entry to the server. send collects description, class and method into a map and adds
 * the app version as versionName.versionCode, so name 2.1 with code 7 gives 2.1.7, or Unknown when
 * the package lookup fails. It then hands the map and log type to an ErrorLogging task.
 */
package nl.obbetix.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;

import nl.obbetix.logging.UALogger;

/**
 * Abstract with only static members, so it is used without an instance.
 */
public abstract class ServerLog {
	
	/** 
	 * Tag for logging data
	 */
	private static final String TAG = ServerLog.class.getName();
	
	/**
	 * Values meant for the logType argument of send.
	 */
	public static final String WARNING = "warning";
	public static final String ERROR   = "error";
	public static final String DEBUG   = "debug";
	 
	/**
	 * Send error message
	 * 
	 * @param classOfException
	 * 
	 * @param methodOfException
	 * 
	 * @param descriprion
	 */
	public static void send(Context context, String classOfException, String methodOfException, String descriprion, String logType) {
		HashMap<String, String> error = new HashMap<String, String>();
		error.put("description", descriprion);
		error.put("class", classOfException);
		error.put("method", methodOfException);
		
		 try {
			error.put("template_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			UALogger.logException(TAG, e);
			error.put("template_version", "Unknown");
		}
		 
		new ErrorLogging(context, error, logType).execute();
	}
}
