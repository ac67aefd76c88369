/*
 * Fills list rows for a mixed list of videos and folders, using one row layout that holds a video
 * block and a folder block. getView reuses a recycled row when the list offers one and inflates a
 * new one otherwise. It then shows the block that fits the item and hides the other. Video rows
 * get a title, a description and a thumbnail loaded by Picasso, and every other item is shown as a
 * folder with only its name.
 */
package nl.obbetix.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.model.media.GalleryViewable;
import nl.obbetix.units.videos.ModelVideoItem;
import nl.obbetix.volvoniham.R;

public class VideosListAdapter extends ArrayAdapter<GalleryViewable> {

	private Context context;
	private int layoutResourceId;
	/**
	 * This is the same list given to the ArrayAdapter, so the positions passed to getView index
	 * straight into it.
	 */
	private ArrayList<GalleryViewable> videoItems;
	
	public VideosListAdapter(Context context, int layoutResourceId, ArrayList<GalleryViewable> videoItems) {
		super(context, layoutResourceId, videoItems);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.videoItems = videoItems;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			// The context must be an Activity, or this cast throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutResourceId, parent, false);
		}
		
		GalleryViewable item = videoItems.get(position);

		if (item instanceof ModelVideoItem) {
			
			String thumbSource = item.getThumbUrl();
			
			RelativeLayout folderContainer = (RelativeLayout) view.findViewById(R.id.video_folder_container);
			TextView videoTitle = (TextView) view.findViewById(R.id.video_title_text);
			TextView videoDescription = (TextView) view.findViewById(R.id.video_description_text);
			
			videoTitle.setText(item.getName());
			videoDescription.setText(item.getDescription());

			// A recycled row may have been a folder row, so this row's own block is shown again.
			folderContainer.setVisibility(View.GONE);
			view.findViewById(R.id.video_item_container).setVisibility(View.VISIBLE);
			
			ImageView thumbView = (ImageView) view.findViewById(R.id.videos_thumb_view);
			
			// Picasso loads the thumbnail asynchronously and replaces any earlier request still
			// pending for the same recycled ImageView.
			Picasso.with(context)
				.load(thumbSource)
				.into(thumbView);
		} else {
			// Any item that is not a ModelVideoItem is drawn as a folder.
			RelativeLayout itemContainer = (RelativeLayout) view.findViewById(R.id.video_item_container);
			TextView folderTitle = (TextView) view.findViewById(R.id.video_folder_title_text);
			
			folderTitle.setText(item.getName());
			
			itemContainer.setVisibility(View.GONE);
			view.findViewById(R.id.video_folder_container).setVisibility(View.VISIBLE);
		}
			
		return view;
	}
	
}
