package nl.obbetix.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * General alerts. The caller's handler (may be null) hears arg1 1 for the positive button and 0
 * for the negative one. A context that is no Activity can show no dialog: it gets a toast.
 */
public class UAMessage {

	public static void displayGeneralAlert(Context context, String title, String text, String okButton, Handler handler) {
		displayGeneralAlert(context, title, text, okButton, null, handler);
	}

	public static void displayGeneralAlert(Context context, String title, String text, String positive, String negative, final Handler handler) {
		if (!(context instanceof Activity)) {
			// Title and text share one toast, and the handler hears 1 as if the positive button
			// were pressed.
			Toast.makeText(context, title + "\n" + text, Toast.LENGTH_LONG).show();
			notify(handler, 1);
			return;
		}
		// Not cancelable, so the user must pick a button and the handler always hears an answer.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(text).setCancelable(false)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UAMessage.notify(handler, 1);
					}
				});
		// Without a negative text, only the positive button shows.
		if (negative != null) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UAMessage.notify(handler, 0);
				}
			});
		}
		builder.show();
	}

	private static void notify(Handler handler, int result) {
		if (handler != null) {
			Message msg = new Message();
			msg.arg1 = result;
			// dispatchMessage runs the handler directly on the calling thread.
			handler.dispatchMessage(msg);
		}
	}
}
