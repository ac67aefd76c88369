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
import nl.obbetix.units.documents.ModelDocumentsFolder;
import nl.obbetix.volvoniham.R;

/** Grid adapter showing document thumbs and document folders.
 * */
@SuppressWarnings("ALL")
public class DocumentsAdapter extends ArrayAdapter<GalleryViewable> {

	private Context context;
	private int layoutResourceId;
	private ArrayList<GalleryViewable> docItems;


    // Implementation =========================================================================================

    /** Creates the adapter for the given document items.
     * */
	public DocumentsAdapter(Context context, int layoutResourceId,
                            ArrayList<GalleryViewable> _docItems) {
		super(context, layoutResourceId, _docItems);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.docItems = _docItems;
	}


    /**
     * getSize is above the minimum API level, so the lint check is silenced and the SDK branch
     * below guards the call.
     */
    @SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GalleryViewable item = docItems.get(position);

		RecordHolder holder = null;

		if (convertView == null) {
			// The context must be an Activity, because the inflater is taken from it.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);

			holder = new RecordHolder();
			holder.docThumb = (ImageView) convertView.findViewById(R.id.doc_thumb);
      holder.docThumbContainer = (RelativeLayout) convertView.findViewById(R.id.thumb_container);
      holder.folderIconContainer = (RelativeLayout) convertView.findViewById(R.id.doc_folder_icon_container);
			holder.itemName = (TextView) convertView.findViewById(R.id.doc_title);
			holder.highlight = (RelativeLayout) convertView.findViewById(R.id.highlight_container);
			holder.thumbPlaceholder = (TextView) convertView.findViewById(R.id.doc_thumb_placeholder);

			convertView.setTag(holder);
		} else {
			holder = (RecordHolder) convertView.getTag();
		}


        /**
         * Grabs the width of the current devices display so we can calculate the width of our
         * Grid entries...
         */
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int screenWidth;
        Point size = new Point();

        /**
         * Backwards compatibility bugs in API levels 13 and before...
         */
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();
        } else {
            display.getSize(size);
            screenWidth = size.x;
        }


        int numOfColumns = context.getResources().getInteger(R.integer.doc_grid_cols_num);

        // Each cell gets an equal share of the screen width, with a 3:4 aspect ratio; on a 1080 px
        // screen with 3 columns that is 360 wide by 480 tall.
        int docWidth = screenWidth / numOfColumns;
        int docHeight = docWidth * 4 / 3;

        /**
         * Calculate the height and width of the Grid items and set the width and
         * height of the Grid's entry (one column in the Grid), as this
         * is not done dynamiclly by default. You could do this, on item callback.
         */
        holder.docThumb.getLayoutParams().height = docHeight;
        holder.docThumbContainer.getLayoutParams().height = docHeight;
        holder.folderIconContainer.getLayoutParams().height = docHeight;
        holder.highlight.getLayoutParams().height = docHeight;


		if (item instanceof ModelDocumentsFolder) {
			holder.folderIconContainer.setVisibility(View.VISIBLE);
			holder.thumbPlaceholder.setVisibility(View.INVISIBLE);

			String folderName = item.getName();
			// The server can send the literal text "null" as a folder name; such folders show no
			// title. A real null name would throw here.
			if (!folderName.equals("null")) {
				holder.itemName.setVisibility(View.VISIBLE);
				holder.itemName.setText(folderName);
			} else {
				holder.itemName.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.folderIconContainer.setVisibility(View.INVISIBLE);

			holder.itemName.setVisibility(View.VISIBLE);
			holder.itemName.setText(item.getName());
		}


		// Thumb image stuff =====================================================================================

		// Check if there is a thumb set by the server
		String thumbUrl = item.getThumbUrl();
		// With no thumb URL a recycled row's image, or its pending load, is cleared.
		if (thumbUrl != null) {
            Picasso.with(context)
                    .load(thumbUrl)
                    .transform(new PicassoTransform.RoundedCornersTransformation(context, 7.0F))
                    .into(holder.docThumb);
		} else {
			Picasso.with(context).cancelRequest(holder.docThumb);
			holder.docThumb.setImageDrawable(null);
		}

		return convertView;
	}


    /** Class to set the documents in the holder
     *
     */
	private static class RecordHolder {
		ImageView docThumb;
    RelativeLayout docThumbContainer;
		RelativeLayout folderIconContainer;
		TextView itemName;
		RelativeLayout highlight;
		TextView thumbPlaceholder;
	}

}
