package nl.obbetix.carousel;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page animation of the carousel: the page leaving to the left slides away, the page coming in
 * from the right fades in while it stays in place.
 */
public class UASlideTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View page, float position) {
		int width = page.getWidth();
		// Pages a full width or more from the centre are hidden.
		if (position <= -1 || position >= 1) {
			page.setAlpha(0);
		} else if (position <= 0) {
			page.setAlpha(1);
			page.setTranslationX(0);
		} else {
			page.setAlpha(1 - position);
			// Cancels the pager's own shift so the page stays put; at 0.25 it is 75% opaque.
			page.setTranslationX(width * -position);
		}
	}
}
