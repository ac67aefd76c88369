package nl.obbetix.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Serves the prebuilt deal pages of the home unit, held in a SparseArray keyed by page position.
 */
public class DealAdapter extends PagerAdapter {

	private SparseArray<RelativeLayout> dealList;

	public DealAdapter(Context context, SparseArray<RelativeLayout> list) {
		dealList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as no pages.
		return dealList != null ? dealList.size() : 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The prebuilt page is both the view added and the key returned, which isViewFromObject
		// compares by identity.
		container.addView(dealList.get(position), 0);
		return dealList.get(position);
	}

	/** Takes the page out of whatever holds it (the pager, or nothing once removed). */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View page = dealList.get(position);
		if (page != null && page.getParent() != null) {
			((ViewGroup) page.getParent()).removeView(page);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// instantiateItem hands back the page view itself as its key.
		return view == obj;
	}
}
