package nl.obbetix.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Builds plain shapes to use as view backgrounds.
 */
public class ShapeMaker {

	/**
	 * A rectangle with rounded corners filled with fillColour. The radii are the eight values of
	 * RoundRectShape (x and y per corner, clockwise from the top left); inset is its inner
	 * rectangle (null for a solid shape). A stroke colour other than transparent draws a border.
	 */
	public static Drawable getRectangleShape(Context context, float[] radii, int strokeColour, RectF inset, int fillColour) {
		ShapeDrawable fill = new ShapeDrawable(new RoundRectShape(radii, inset, null));
		fill.getPaint().setColor(fillColour);
		// A fully transparent stroke colour means no border, so the bare fill is returned.
		if (Color.alpha(strokeColour) == 0) {
			return fill;
		}
		ShapeDrawable stroke = new ShapeDrawable(new RoundRectShape(radii, inset, null));
		stroke.getPaint().setColor(strokeColour);
		stroke.getPaint().setStyle(Paint.Style.STROKE);
		// The border is one dp wide: 3 px on a density-3 screen.
		stroke.getPaint().setStrokeWidth(context.getResources().getDisplayMetrics().density);
		// Fill first and stroke on top, so the border is drawn over the fill's edge.
		return new LayerDrawable(new Drawable[] { fill, stroke });
	}
}
