/*
 * TextView that draws its text in the impact.ttf font from the app's assets, set from each
 * constructor. Typeface.createFromAsset throws a RuntimeException if that asset is missing.
 */
package nl.obbetix.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class Impact extends TextView {

    private Context context;

	public Impact(Context context) {
		super(context);
		
		this.context = context;

		setTypeface();
	}

	public Impact(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		
		this.context = context;

		setTypeface();
	}
	
	public Impact(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;

		setTypeface();
	}

	private void setTypeface() {
		setTypeface(Typeface.createFromAsset(context.getAssets(), "impact.ttf"));
	}

}
