/*
 * Drawer menu adapter that pairs each title with the icon text at the same index in a parallel
 * list and draws the icon in a Fontastic view. The public selected field marks one row in the
 * scheme's active colors and every other row in the inactive ones. A change to selected shows only
 * once the rows are drawn again. Colors are read from the shared scheme object on each bind.
 */
package nl.obbetix.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UAModel;
import nl.obbetix.volvoniham.R;

public class SlidingAdapter extends ArrayAdapter<String> {

    private Context context;

    private ArrayList<String> unitTitles;
    /**
     * Must have at least as many entries as unitTitles, because getView indexes both lists by the
     * same position.
     */
    private ArrayList<String> unitIcons;

    private ColorSchemeModel color;

    /**
     * Defaults to the first row; a value outside the list highlights no row.
     */
    public int selected = 0;

	public SlidingAdapter(Context context, ArrayList<String> titles, ArrayList<String> icons) {
		super(context, R.layout.drawer_menu_item, titles);
		this.context = context;

        color = UAModel.getInstance(context).getColorSchemeModel();

		unitTitles = titles;
		unitIcons = icons;
	}


	@Override
	public int getCount() {
		// Counts only the titles, so icons beyond the last title are never shown.
		return unitTitles.size();
	}


	@Override
	public String getItem(int position) {
		return unitTitles.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	@SuppressLint("InflateParams")
	public View getView (int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			// Inflated with a null parent, so the layout attributes on the item's root are
			// ignored.
			convertView = LayoutInflater.from(context).inflate(R.layout.drawer_menu_item, null);

			holder = new ViewHolder();
            holder.layout = (LinearLayout) convertView.findViewById(R.id.drawer_menu_item_ll);
			holder.imageTextView = (Fontastic) convertView.findViewById(R.id.dli_tv_icon);
			holder.text_title = (TextView) convertView.findViewById(R.id.dli_tv_title);
			convertView.setTag(holder);

		} else
			holder = (ViewHolder) convertView.getTag();

		String name = unitTitles.get(position);
		String icon = unitIcons.get(position);
		holder.text_title.setText(name);
		holder.imageTextView.setText(icon);

        // Both branches set all three colors, so a recycled row never keeps another row's
        // highlight.
        if (selected == position) {
            holder.imageTextView.setTextColor(color.getNavActFGColour());
            holder.text_title.setTextColor(color.getNavActFGColour());
            holder.layout.setBackgroundColor(color.getNavActBGColour());
        }
        else {
            holder.imageTextView.setTextColor(color.getNavInacFGColour());
            holder.text_title.setTextColor(color.getNavInacFGColour());
            holder.layout.setBackgroundColor(color.getNavInacBGColour());
        }

		return convertView;
	}


	private class ViewHolder {
        LinearLayout layout;
		Fontastic imageTextView;
		TextView text_title;
	}
}
