/*
 * Grid adapter that draws gallery items as square cells and marks folders with an overlay and
 * title. Each bind computes the cell size from the screen width, the column-count resource and the
 * display density. Picasso then loads the thumb at that size, center-cropped with rounded corners.
 * Child views are cached in a RecordHolder stored as the view's tag. Because cells are recycled,
 * every bind resets the image, the visibility flags and the text instead of relying on what the
 * cell showed before.
 */
package nl.obbetix.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.helpers.PicassoTransform;
import nl.obbetix.model.media.GalleryViewable;
import nl.obbetix.units.images.ModelImageFolder;
import nl.obbetix.volvoniham.R;

/** Grid adapter showing image thumbs and image folders.
 * */
@SuppressWarnings("ALL")
public class ImagesAdapter extends ArrayAdapter<GalleryViewable> {

	private Context context;
	private int layoutResourceId;
	/**
	 * getView reads items straight from this reference, not through getItem.
	 */
	private ArrayList<GalleryViewable> imageItems;

	public ImagesAdapter(Context context, int layoutResourceId,
                         ArrayList<GalleryViewable> _imageItems) {
		super(context, layoutResourceId, _imageItems);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.imageItems = _imageItems;
	}


    @SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GalleryViewable item = imageItems.get(position);

		RecordHolder holder;

		// Only a newly inflated cell looks up its children; a recycled cell reuses the holder kept
		// in its tag.
		if (convertView == null) {

			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);

			holder = new RecordHolder();

			holder.imagesThumb = (ImageView) convertView.findViewById(R.id.imagesThumb);
			holder.imagesThumbContainer = (RelativeLayout) convertView.findViewById(R.id.imagesThumbContainer);
			holder.imagesFolderContainer = (RelativeLayout) convertView.findViewById(R.id.imagesFolderContainer);
			holder.imagesFolderTitle = (TextView) convertView.findViewById(R.id.images_fold_name);

			convertView.setTag(holder);

		} else
			holder = (RecordHolder) convertView.getTag();


        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int screenWidth;
        Point size = new Point();

        // API 13 and earlier read the width through Display.getWidth; later levels fill a Point
        // through getSize.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();
        } else {
            display.getSize(size);
            screenWidth = size.x;
        }


        int numOfColumns = context.getResources().getInteger(R.integer.doc_grid_cols_num);
        float scale = context.getResources().getDisplayMetrics().density;

        // Leaves a 10dp gap on each side of every column, numOfColumns + 1 gaps in all. The (int)
        // cast applies before the division, so the result truncates. Example: width 1080, density
        // 3, 3 columns gives 1080 - 120 = 960, and 960 / 3 = 320.
        int itemWidth = (int) (screenWidth - (10 * scale * (numOfColumns + 1))) / numOfColumns;

        // Only the heights are set; the grid sizes the width, and using the column width as the
        // height makes each cell square.
        holder.imagesThumbContainer.getLayoutParams().height = itemWidth;
        holder.imagesFolderContainer.getLayoutParams().height = itemWidth;


		// Thumb image stuff =====================================================================================

		// Check if there is a thumb set by the server
		String thumbUrl = item.getThumbUrl();
		// Images without a thumb have an empty URL. Rows without one have a recycled view's image,
		// or its pending load, cleared.
		if (thumbUrl != null && thumbUrl.length() > 0) {
            // resize uses the computed cell width, so the decoded bitmap matches the cell;
            // centerCrop needs that resize to know its target size.
            Picasso.with(context)
                    .load(thumbUrl)
                    .resize(itemWidth, itemWidth)       // Resize to fill grid view
                    .centerCrop()                       // Center crop to fill grid view
                    .transform(new PicassoTransform.RoundedCornersTransformation(context, 9.0F))
                    .into(holder.imagesThumb);
		} else {
			// Cancelling before clearing stops an older load from landing in this recycled cell
			// after it has been emptied.
			Picasso.with(context).cancelRequest(holder.imagesThumb);
			holder.imagesThumb.setImageDrawable(null);
		}

		// Folder stuff =============================================================================================

		if (item instanceof ModelImageFolder) {
			holder.imagesFolderContainer.setVisibility(View.VISIBLE);
			String folderName = item.getName();
			// A name that is the text "null" hides the title instead of showing that word.
			if (!folderName.equals("null")) {
				holder.imagesFolderTitle.setVisibility(View.VISIBLE);
				holder.imagesFolderTitle.setText(folderName);
			} else {
				holder.imagesFolderTitle.setVisibility(View.INVISIBLE);
			}
		} else {
			// Non-folder cells hide both the overlay and its title, undoing what a recycled folder
			// cell left behind.
			holder.imagesFolderContainer.setVisibility(View.INVISIBLE);
			holder.imagesFolderTitle.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}


    /** Class to set the images in the holder
     *
     */
	private static class RecordHolder {
		/**
		 * Found once for each inflated cell and reused on every later bind of that view.
		 */
		ImageView imagesThumb;
		RelativeLayout imagesThumbContainer;
		RelativeLayout imagesFolderContainer;
		TextView imagesFolderTitle;
	}

}
