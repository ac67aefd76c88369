/*
 * RelativeLayout that puts a full-size coloured overlay beneath its content. The overlay uses the
 * colour scheme's content background, or white when no colour is set.
 */
package nl.obbetix.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UAModel;

public class UARelativeLayout extends RelativeLayout {

	/**
	 * Field initializers run after the super constructor, so getContext() is already set here.
	 */
	RelativeLayout overlay = new RelativeLayout(getContext());
	
	@SuppressWarnings("deprecation")
	public UARelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ColorSchemeModel color = UAModel.getInstance(getContext()).getColorSchemeModel();
		
		// A null scheme or a colour value of -1 both fall back to white.
		if (color != null && color.getContentBGColour() != -1) {
			overlay.setBackgroundColor(color.getContentBGColour());
		} else {
			overlay.setBackgroundColor(Color.WHITE);
		}
		
		// The overlay is added before the children inflated from XML, so those children are drawn
		// above it. Its size is set after addView because its layout params exist only then.
		addView(overlay);
		
		overlay.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
		overlay.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setBackground(Drawable background) {
		setBackgroundDrawable(background);
	}
	
	public View getLayoutOverlay() {
		return overlay;
	}
	
	
}
