package nl.obbetix.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the webshop's product detail (details and information tabs), placed in XML.
 */
public class CustomViewPager extends ViewPager {

	/**
	 * Inflation constructor; nothing is added to ViewPager.
	 */
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
