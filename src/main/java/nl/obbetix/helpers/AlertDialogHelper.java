package nl.obbetix.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message with up to three buttons (positive, negative, neutral). A null text means no button;
 * a null listener means the button only dismisses.
 */
public class AlertDialogHelper extends DialogFragment {

	private String message;
	/**
	 * Until setDialogButtons is called, the dialog has a null message and no buttons.
	 */
	private String[] buttons = new String[3];
	private DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

	public AlertDialogHelper() {
	}

	/**
	 * Call before the dialog is shown, since onCreateDialog reads these fields. Button 1 is
	 * positive, 2 negative, 3 neutral.
	 */
	public void setDialogButtons(String message, String button1, DialogInterface.OnClickListener listener1,
			String button2, DialogInterface.OnClickListener listener2, String button3, DialogInterface.OnClickListener listener3) {
		this.message = message;
		this.buttons = new String[] { button1, button2, button3 };
		this.listeners = new DialogInterface.OnClickListener[] { listener1, listener2, listener3 };
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The texts and listeners live in this instance only; keep it across a rotation.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message);
		if (buttons[0] != null) {
			builder.setPositiveButton(buttons[0], listeners[0]);
		}
		if (buttons[1] != null) {
			builder.setNegativeButton(buttons[1], listeners[1]);
		}
		if (buttons[2] != null) {
			builder.setNeutralButton(buttons[2], listeners[2]);
		}
		return builder.create();
	}

	/** Dismisses the dialog; one that is already gone is left alone. */
	public void clean() {
		if (getDialog() != null && getDialog().isShowing()) {
			// Allowing state loss lets this run after the activity has saved its state, where a
			// plain dismiss throws.
			dismissAllowingStateLoss();
		}
	}
}
