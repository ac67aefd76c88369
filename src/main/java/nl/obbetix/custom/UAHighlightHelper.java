/*
 * Gives a view a pressed look by installing an OnTouchListener that swaps its background and the
 * colour of chosen text views. setUAHighlight takes the button colours from the app's colour
 * scheme, and setCustomUAHighlight takes them from a map keyed by the tag constants. With a shape,
 * the listener builds two ShapeDrawables of it, one per state, and shows the default one at once.
 * It then swaps the drawables and text colours as touch events arrive.
 */
package nl.obbetix.custom;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UAModel;

public class UAHighlightHelper {
	
	/**
	 * These are the keys read from the colour map in setCustomUAHighlight. UAIconButton defines
	 * the same strings.
	 */
	public static final String BG_ACTIVE_COLOR_TAG = "bgActiveColor";
	public static final String BG_INACTIVE_COLOR_TAG = "bgInactiveColor";
	public static final String FG_ACTIVE_COLOR_TAG = "fgActiveColor";
	public static final String FG_INACTIVE_COLOR_TAG = "fgInactiveColor";
	
	/**
	 * Set's the appropriate listener on the supplied view, using the
	 * button colors of the current color scheme.
	 * 
	 * @param view
	 * @param bgRectangle
	 * @param text
	 */
	public void setUAHighlight(View view, RoundRectShape bgRectangle, TextView... text) {
		view.setLongClickable(true);
		
		if (bgRectangle != null) {
			view.setOnTouchListener(new OnElementTouchListener(view, bgRectangle, text));
		} else {
			// With no shape, both drawables stay null, so onTouch leaves the look as it is.
			view.setOnTouchListener(new OnElementTouchListener(view));
		}
	}
	
	/**
	 * Set's the appropriate listener on the supplied view.
	 * 
	 * @param view
	 * @param bgRectangle
	 * @param colors
	 * @param text
	 */
	public void setCustomUAHighlight(View view, RoundRectShape bgRectangle, HashMap<String, Integer> colors, TextView... text) {
		view.setLongClickable(true);
		
		if (bgRectangle != null) {
			view.setOnTouchListener(new OnElementTouchListener(view, bgRectangle, colors, text));
		} else {
			view.setOnTouchListener(new OnElementTouchListener(view));
		}
	}
	
	/**
	 * Class for adding a touch listener to the accompanied View instance.
	 */
	class OnElementTouchListener implements View.OnTouchListener {
		
		View view;
		TextView[] text;
		private int bgDefaultColor, bgPressedColor;
		private int fgDefaultColor, fgPressedColor;
		private ShapeDrawable defaultDrawable, pressedDrawable;
		
		/**
		 * Reads the four button colours from the colour scheme and applies the default background
		 * and text colours at once.
		 */
		public OnElementTouchListener(View view, TextView... text) {
			this.view = view;
			this.text = text;
			
			ColorSchemeModel colorModel = UAModel.getInstance(view.getContext()).getColorSchemeModel();
			bgDefaultColor = colorModel.getButtDefaultBG();
			bgPressedColor = colorModel.getButtPressedBG();
			fgDefaultColor = colorModel.getButtDefaultFG();
			fgPressedColor = colorModel.getButtPressedFG();
			
			view.setBackgroundColor(bgDefaultColor);
			
			for (TextView t : text) {
				t.setTextColor(fgDefaultColor);
			}
		}
		
		/**
		 * The map must not be null, since it is queried straight away.
		 */
		public OnElementTouchListener(View view, RoundRectShape rectangle, HashMap<String, Integer> colors, TextView... text) {
			this.view = view;
			this.text = text;
			
			// A colour missing from the map leaves its field at 0. Only when BG_ACTIVE_COLOR_TAG
			// is present are the text colours read and the drawables built; otherwise nothing on
			// the view changes here.
			if (colors.containsKey(BG_INACTIVE_COLOR_TAG)) {
				bgDefaultColor = colors.get(BG_INACTIVE_COLOR_TAG);
			}
			
			if (colors.containsKey(BG_ACTIVE_COLOR_TAG)) {
				bgPressedColor = colors.get(BG_ACTIVE_COLOR_TAG);
				
				if (colors.containsKey(FG_ACTIVE_COLOR_TAG)) {
					fgPressedColor = colors.get(FG_ACTIVE_COLOR_TAG);
				}
				
				if (colors.containsKey(FG_INACTIVE_COLOR_TAG)) {
					fgDefaultColor = colors.get(FG_INACTIVE_COLOR_TAG);
				}
				
				defaultDrawable = new ShapeDrawable(rectangle);
				pressedDrawable = new ShapeDrawable(rectangle);
				
				defaultDrawable.getPaint().setColor(bgDefaultColor);
				pressedDrawable.getPaint().setColor(bgPressedColor);
				
				view.setBackgroundDrawable(defaultDrawable);
				
				for (TextView t : text) {
					t.setTextColor(fgDefaultColor);
				}
			}
		}
		
		public OnElementTouchListener(View view, RoundRectShape rectangle, TextView... text) {
			// The scheme constructor first sets a plain background colour, which the rounded
			// default drawable then replaces.
			this(view, text);
			
			defaultDrawable = new ShapeDrawable(rectangle);
			pressedDrawable = new ShapeDrawable(rectangle);
			
			defaultDrawable.getPaint().setColor(bgDefaultColor);
			pressedDrawable.getPaint().setColor(bgPressedColor);
			
			view.setBackgroundDrawable(defaultDrawable);
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Without drawables (no shape, or custom colours without BG_ACTIVE_COLOR_TAG) the look
			// is left as it is.
			if (pressedDrawable == null)
				return false;
			// ACTION_MOVE keeps the pressed look. Any other action after the press, such as UP or
			// CANCEL, restores the default look.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundDrawable(pressedDrawable);
				for (TextView t : text) {
					t.setTextColor(fgPressedColor);
				}
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				view.setBackgroundDrawable(defaultDrawable);
				for (TextView t : text) {
					t.setTextColor(fgDefaultColor);
				}
			}
			
			// Returning false leaves the event to the view's own handling, so clicks and long
			// clicks still fire.
			return false;
		}
	}

}
