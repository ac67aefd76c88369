/*
 * Serves a fixed set of prebuilt layouts to a ViewPager, taking each one from a SparseArray by
 * position. instantiateItem adds the layout for a position to the pager and returns that same
 * layout as the page key, and destroyItem removes it again; isViewFromObject then matches pages by
 * identity. The first two pages get translated titles.
 */
package nl.obbetix.units.webshop;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;

public class WebshopItemDetailAdapter extends PagerAdapter {

    /**
     * Keyed by page position; getCount uses the array's size, so the keys are expected to run from
     * 0 to size - 1, and a missing key gives null.
     */
    private SparseArray<RelativeLayout>     detailViews;

    private Context                         context;
    private UALanguage                      language;


    public WebshopItemDetailAdapter(Context context, SparseArray<RelativeLayout> detailViews) {
        this.detailViews = detailViews;
        this.context = context;
        this.language = UAModel.getInstance(this.context).getLanguage();
    }

    public RelativeLayout getItem(int position) {
        return this.detailViews.get(position);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(this.detailViews.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String tabTitle;

        if (position == 0) {
            tabTitle = this.language.getString(
                    UALanguage.UALang.catalog_order_label_details
            );
        } else if (position == 1) {
            tabTitle = this.language.getString(
                    UALanguage.UALang.catalog_order_label_information
            );
        } else {
            // Positions past 1 get an empty title.
            tabTitle = "";
        }

        return tabTitle;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(this.detailViews.get(position), 0);
        return this.detailViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return this.detailViews.size();
    }
}
