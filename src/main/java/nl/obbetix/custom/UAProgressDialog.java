/*
 * Process-wide holder for one spinner dialog. getInstance keeps a single instance and updates its
 * context on every call. init builds and shows a new cancelable dialog with the context from the
 * latest call, and dismiss closes it.
 */
package nl.obbetix.custom;

import android.app.ProgressDialog;
import android.content.Context;

public class UAProgressDialog {
	
	private ProgressDialog progDialog;
	private Context context;
	private static UAProgressDialog uaProgressDialog;
	
	private UAProgressDialog(Context context) {
		this.setContext(context);
	}
	
	private void setContext(Context context) {
		this.context = context;
	}
	
	public static UAProgressDialog getInstance(Context context) {
		if (uaProgressDialog == null) {
			uaProgressDialog = new UAProgressDialog(context);
		} else {
			uaProgressDialog.setContext(context);
		}
		
		return uaProgressDialog;
	}
	
	public void init(String message) {
		progDialog = new ProgressDialog(context);
		progDialog.setIndeterminate(false);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setCancelable(true);
				
		if (message != null) {
			progDialog.setMessage(message);
		} else {
			progDialog.setMessage("Loading...");
		}
		
		progDialog.show();
	}
	
	/**
	 * init must run first, or progDialog is null. Only the dialog from the latest init is closed.
	 */
	public void dismiss() {
		progDialog.dismiss();
	}

}
