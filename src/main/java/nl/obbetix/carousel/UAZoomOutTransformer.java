/*
 * Animates carousel pages by their position: a page between -1 and 1 shrinks to no less than
 * MIN_SCALE and fades toward MIN_ALPHA as it leaves the centre, and any page further off is
 * hidden.
 */
package nl.obbetix.carousel;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page animation of the carousel: pages shrink and fade as they move away from the centre.
 */
public class UAZoomOutTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View page, float position) {
		if (position < -1 || position > 1) {
			page.setAlpha(0);
		} else {
			float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
			float horzMargin = page.getWidth() * (1 - scale) / 2;
			float vertMargin = page.getHeight() * (1 - scale) / 2;
			page.setTranslationX(position < 0 ? horzMargin - vertMargin / 2 : -horzMargin + vertMargin / 2);
			page.setScaleX(scale);
			page.setScaleY(scale);
			// Alpha maps the scale range MIN_SCALE..1 linearly onto MIN_ALPHA..1; at position 0.1
			// the scale is 0.9, giving 0.5 + 0.05 / 0.15 × 0.5 ≈ 0.67, and from position 0.15 on
			// both stay at their minimum.
			page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
		}
	}
}
