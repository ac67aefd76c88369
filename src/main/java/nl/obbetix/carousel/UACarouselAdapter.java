/*
 * Pages a carousel through layouts built beforehand and kept in a SparseArray keyed by page index.
 * A layout is added to the pager when its page is created and removed when the page is destroyed.
 */
package nl.obbetix.carousel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

public class UACarouselAdapter extends PagerAdapter {
	
	private SparseArray<RelativeLayout> cList;
	
	public UACarouselAdapter(Context context) {
		this(context, null);
	}
	
	public UACarouselAdapter(Context context, SparseArray<RelativeLayout> list) {
		cList = list;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero pages, so the pager never asks for one. Keys should run from
		// 0 to size-1, since pages are looked up by position.
		return (!listIsNull() ? cList.size() : 0);
	}
	
	public RelativeLayout getItem(int position) {
		return (!listIsNull() ? cList.get(position) : null);
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		if (!listIsNull()) {
			((ViewPager) container).removeView(cList.get(position));
		}
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(cList.get(position), 0);
		// Returning the layout itself as the page key lets isViewFromObject match pages by
		// identity.
		return cList.get(position);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}
	
	private boolean listIsNull() {
		return (cList == null);
	}
	
}
