/*
 * BaseAdapter that renders ListItemModel entries as rows with a thumbnail, a title and an optional
 * subtitle. getView reuses a recycled row when it is given one; otherwise it inflates the row
 * layout and attaches a ListUnitHolder as the row's tag. Either way it then fills the holder's
 * views from the item at that position. The rounded flag chosen at construction applies to every
 * row's image.
 */
package nl.obbetix.units.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.volvoniham.R;

public class ListUnitAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Shared by all getView calls and reset from the row's tag on each one, so it only points at
	 * the row currently being bound.
	 */
	private ListUnitHolder holder;
    public ArrayList<ListItemModel> listUnitItems;
	private boolean rounded;

	public ListUnitAdapter(Context context, ArrayList<ListItemModel> listUnitItems, boolean rounded) {
		this.context = context;
		this.listUnitItems = listUnitItems;
		this.rounded = rounded;
	}
	
	@Override
	public int getCount() {
		return listUnitItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listUnitItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is just the position, so ids are not stable when the list contents change.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (convertView == null) {

        	// The context is cast to Activity to get its LayoutInflater, so this adapter must be
        	// built with an Activity.
        	row = ((Activity) this.context).getLayoutInflater().inflate(R.layout.list_unit_list_item, null);
        	holder = new ListUnitHolder(row);
        	row.setTag(holder);
        }
        // Every row, new or recycled, is bound to the item at this position.
        holder = (ListUnitHolder) row.getTag();

	        // Get current item
        	ListItemModel iModel = (ListItemModel) getItem(position);
	        
	        if (iModel != null) {
                // Uses the first image's thumbnail, so every item needs at least one image or
                // getImageModelByPosition(0) throws.
                holder.setImage(iModel.getImageModelByPosition(0).getThumb(), this.rounded);
		        holder.setTitle(iModel.getTitle());
		        holder.setSubTitle(iModel.getSubtitle());
	        }
        
        return row;
	}

	private class ListUnitHolder {
		public RoundedImageView image;
		public TextView title, subtitle;
		
		// Constructor to find views:
		public ListUnitHolder(View view) {
			this.image = (RoundedImageView) view.findViewById(R.id.list_unit_item_image);
			this.title = (TextView) view.findViewById(R.id.list_unit_item_title);
			this.subtitle = (TextView) view.findViewById(R.id.list_unit_item_subtitle);
		}
		
		public void setImage(String thumbUrl, boolean rounded) {
			// Picasso shows the placeholder while loading and the error drawable if loading fails.
			// It scales the image to 200 by 200 before setting it into the row's image view.
			Picasso.with(context).load(thumbUrl)
					.error(R.drawable.image_error)
			        .resize(200,200)
			        .placeholder(R.drawable.image_placeholder)
			        .into(image);
			if (rounded) {
                image.setCornerRadius(1000.0F);
			}
		}
		
		public void setTitle(String text) {
			title.setText(text);
		}
		
		public void setSubTitle(String subText) {
			// Both null and the literal text "null" hide the subtitle. The else branch makes it
			// visible again because a recycled row may have hidden it.
			if (subText == null || subText.equals("null")) {
				this.subtitle.setVisibility(View.GONE);
			} else {
				this.subtitle.setVisibility(View.VISIBLE);
				this.subtitle.setText(subText);
			}
		}
	}
}
