/* Stand-in for jraf's Switch backport (org.jraf.android.backport.switchwidget.Switch, not served): a two-state
 * CompoundButton usable from layouts that shows its "on" or "off" text (android:textOn / android:textOff or
 * setTextOn / setTextOff) as its own text. A click toggles it (CompoundButton). Written from the app's callers
 * (UAFragContact). */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class Switch extends CompoundButton {

	// Sorted ascending, as obtainStyledAttributes needs
	private static final int[] ATTRS = new int[] { android.R.attr.textOn, android.R.attr.textOff };

	private CharSequence textOn;
	private CharSequence textOff;

	public Switch(Context context) {
		this(context, null);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
			textOn = a.getText(0);
			textOff = a.getText(1);
			a.recycle();
		}
		showStateText();
	}

	public CharSequence getTextOn() {
		return textOn;
	}

	public void setTextOn(CharSequence text) {
		textOn = text;
		showStateText();
	}

	public CharSequence getTextOff() {
		return textOff;
	}

	public void setTextOff(CharSequence text) {
		textOff = text;
		showStateText();
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		showStateText();
	}

	/**
	 * Sets the state text as the button's own text; the backport draws it on a sliding thumb.
	 */
	private void showStateText() {
		CharSequence text = isChecked() ? textOn : textOff;
		if (text != null) {
			setText(text);
		}
	}
}
