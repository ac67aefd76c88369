/*
 * Debug-only logging facade: every public method does nothing unless BuildConfig.DEBUG is set. The
 * log overloads route a level code to Log.d, Log.i or Log.e through the private helpers, which
 * first replace a null tag with this class's name and a null message with a placeholder.
 * logException builds its text from the exception and hands it to log at ERROR level, and logToast
 * shows an Android Toast.
 */
package nl.obbetix.logging;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import nl.obbetix.volvoniham.BuildConfig;

public abstract class UALogger {
	private static final String TAG = UALogger.class.getName();
	
	public static void log(String tag, String message) {
		UALogger.log(tag, message, INFO);
	}
	
	/**
	 * Any type other than DEBUG, INFO or ERROR falls to the default branch and is dropped without
	 * output.
	 */
	public static void log(String tag, String message, int type) {
		if(BuildConfig.DEBUG) {
			switch (type) {
			case DEBUG:
				UALogger.debugLog(tag, message);
				break;
			case INFO:
				UALogger.infoLog(tag, message);
				break;
			case ERROR:
				UALogger.errorLog(tag, message);
				break;
			default:
				break;
			}
		}
	}
	
	public static void logToast(Context context, String message) {
		UALogger.logToast(context, message, Toast.LENGTH_SHORT);
	}
	
	public static void logToast(Context context, String message, int toastLength) {
		if(BuildConfig.DEBUG) {
			Toast.makeText(context, message, toastLength).show();
		}
	}
	
	/**
	 * Log an exception
	 * 
	 * @param exception
	 */
	public static void logException(String className, Exception exception) {
		logException(className, exception, null);
	}
	
	/**
	 * Log an exception
	 * 
	 * @param exception
	 */
	public static void logException(String className, Exception exception, String errorMessage) {
		if (BuildConfig.DEBUG) {
			String message = ((errorMessage == null) ? "" : errorMessage+": ")+" : "+exception.getMessage();
			UALogger.log(className, message, ERROR);
		}
	}

	private static void debugLog(String tag, String message) {
		tag = (tag == null)? TAG : tag;
		message = (message == null)? "No message provided" : message;
		
		Log.d(tag, message);
	}

	private static void infoLog(String tag, String message) {
		tag = (tag == null)? TAG : tag;
		message = (message == null)? "No message provided" : message;
		
		Log.i(tag, message);
	}

	private static void errorLog(String tag, String message) {
		tag = (tag == null)? TAG : tag;
		message = (message == null)? "No message provided" : message;
		
		Log.e(tag, message);
	}

	/**
	 * Level codes understood by log(tag, message, type); the two-argument overload always passes
	 * INFO.
	 */
	public static final int DEBUG = 0;
	public static final int INFO = 1;
	public static final int ERROR = 2;
}
