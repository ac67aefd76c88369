/*
 * Button made of an optional left icon, a text and an optional right icon laid out in a row. The
 * three views come from an inflated element layout, are moved into this layout and start hidden.
 * Each setter or getter makes the view it touches visible. Touch highlighting uses the colour
 * scheme by default, and setButtonColor swaps in custom colours with the same rounded shape.
 */
package nl.obbetix.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import nl.obbetix.volvoniham.R;

public class UAIconButton extends LinearLayout {
	
	private Fontastic rightIcon, leftIcon;
	private TextView text;
	private RoundRectShape rect;
	private LinearLayout linear;
	
	/**
	 * These are the same strings as UAHighlightHelper's keys, so a map built with either set works
	 * in setButtonColor.
	 */
	public static final String BG_ACTIVE_COLOR_TAG = "bgActiveColor";
	public static final String BG_INACTIVE_COLOR_TAG = "bgInactiveColor";
	public static final String FG_ACTIVE_COLOR_TAG = "fgActiveColor";
	public static final String FG_INACTIVE_COLOR_TAG = "fgInactiveColor";
	public static final String RIGHT = "right";
	public static final String LEFT = "left";

	public UAIconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setView();
	}

	@SuppressLint("InflateParams")
	private void setView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		linear = (LinearLayout) inflater.inflate(R.layout.cool_icon_button_elements, null);
		final LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.cool_icon_button_elements, null);

		leftIcon = (Fontastic) linear.findViewById(R.id.cool_icon_button_left_icon);
		rightIcon = (Fontastic) linear.findViewById(R.id.cool_icon_button_right_icon);
		text = (TextView) linear.findViewById(R.id.cool_icon_button_text);

		// A view that still has a parent cannot be added elsewhere, so the three children are
		// detached from the inflated container before they are added here.
		linear.removeAllViews();
		
		addView(leftIcon);
		leftIcon.setVisibility(View.GONE);
		
		addView(text);
		text.setVisibility(View.GONE);
		
		addView(rightIcon);
		rightIcon.setVisibility(View.GONE);
		
        final float scale = getContext().getResources().getDisplayMetrics().density;
		
		final float roundness = 5 * scale + 0.5f;
		// This shape is kept in the field for setButtonColor. Its radius is 5 dp in pixels, so it
		// is 10.5 at density 2.
		rect = new RoundRectShape(new float[] { roundness, roundness, roundness,
				roundness, roundness, roundness, roundness, roundness }, null, null);
		
		RoundRectShape rect = new RoundRectShape(new float[] { roundness, roundness,
				roundness, roundness, roundness, roundness, roundness,
				roundness }, null, null);
				
		UAHighlightHelper helper = new UAHighlightHelper();
		helper.setUAHighlight(this, rect, leftIcon, rightIcon, text);
	}

	/**
	 * Calling this getter shows the icon even if it has no text; the other getters do the same for
	 * their views.
	 */
	public TextView getLeftIcon() {
		leftIcon.setVisibility(View.VISIBLE);
		return leftIcon;
	}

	public TextView getRightIcon() {
		rightIcon.setVisibility(View.VISIBLE);
		return rightIcon;
	}

	public TextView getTextView() {
		text.setVisibility(View.VISIBLE);
		return text;
	}
	
	public void setText(String text) {
		this.text.setText(text);
		this.text.setVisibility(View.VISIBLE);
	}
	
	public void setLeftIcon(String icon) {
		leftIcon.setText(icon);
		leftIcon.setVisibility(View.VISIBLE);
	}
	
	public void setRightIcon(String icon) {
		rightIcon.setText(icon);
		rightIcon.setVisibility(View.VISIBLE);
	}
	
	public void setButton(String icon, String text, String position) {
		// position is compared with equals, so it must not be null. A value other than LEFT or
		// RIGHT shows only the text.
		if (position.equals(LEFT)) {
			leftIcon.setVisibility(View.VISIBLE);
			leftIcon.setText(icon);
		}
		
		if (position.equals(RIGHT)) {
			rightIcon.setVisibility(View.VISIBLE);
			rightIcon.setText(icon);
		}
		
		this.text.setVisibility(View.VISIBLE);
		this.text.setText(text);
	}
	
	public void setButtonColor(HashMap<String, Integer> colors) {
		UAHighlightHelper helper = new UAHighlightHelper();
		// This replaces the scheme-based touch listener. It applies the map's colours at once when
		// the map holds BG_ACTIVE_COLOR_TAG.
		helper.setCustomUAHighlight(this, rect, colors, leftIcon, rightIcon, text);
	}
	
}
