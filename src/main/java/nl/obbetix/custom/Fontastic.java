package nl.obbetix.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Class to make using custom font extremely easy.
 * Just use '<nl.obbetix.custom.Fontastic></nl.obbetix.custom.Fontastic>' in your layout.
 * Your font can be replaced with changing the url to your font here.
 * 
 * Also make sure your font is in the assets folder: 'app/src/main/assets'.
 */
public class Fontastic extends TextView {

    /**
     * Kept because setTypeface reads it, and that runs from every constructor.
     */
    private Context context;
	
	public Fontastic(Context context) {
		super(context);

        this.context = context;
		
		setTypeface();
	}
	
	public Fontastic(Context context, AttributeSet attrs) {
		// This delegates to the three-argument constructor, which already loads the font, so this
		// constructor loads it twice.
		this(context, attrs, 0);
		
		this.context = context;
		
		setTypeface();
	}
	
	public Fontastic(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;

		setTypeface();
	}

	private void setTypeface() {
		// The font file is loaded from assets again for every view created; a missing asset makes
		// construction fail.
		setTypeface(Typeface.createFromAsset(context.getAssets(), "android-font.ttf"));
	}

}
