package nl.obbetix.makeramen;

import android.content.Context;
import android.util.AttributeSet;

/** The app's RoundedImageView: the served com.makeramen one (1.3.0), under the app's package. */
public class RoundedImageView extends com.makeramen.RoundedImageView {

	/**
	 * All three constructors pass straight to the superclass, so the view inflates from XML like
	 * its parent.
	 */
	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
