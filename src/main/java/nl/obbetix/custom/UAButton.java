/*
 * Centred TextView button with rounded corners whose background and text colour change on press
 * through UAHighlightHelper, using the colour scheme's button colours.
 */
package nl.obbetix.custom;

import android.content.Context;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A highlightable UnitButton which changes it's background color for 
 * the desired ColorScheme.
 */
public class UAButton extends TextView {
	
	public UAButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		makeView();
	}
	
	public UAButton(Context context) {
		super(context);
		makeView();
	}
	
	private void makeView() {
		setGravity(Gravity.CENTER);
		setLongClickable(true);		
		
		final float scale = getContext().getResources().getDisplayMetrics().density;
    	// This is a corner radius of 5 dp in pixels, so density 2 gives 10.5. The eight values are
    	// the x and y radii of the four corners.
    	final float roundness = 5 * scale + 0.5f;
		
		RoundRectShape rect = new RoundRectShape(new float[] { roundness, roundness, roundness, roundness,
				roundness, roundness, roundness , roundness }, null, null);

		UAHighlightHelper helper = new UAHighlightHelper();
		// The button is passed as its own text view, so its text colour follows the pressed state
		// too.
		helper.setUAHighlight(this, rect, this);
	}
	
}
