/*
 * Shows shop categories as rows, each with a bordered frame, the category name in black and a
 * thumbnail loaded through Picasso with rounded top corners. The ArrayAdapter parent holds the
 * same list, and getView reads the category for each position from it, reusing a row view when one
 * is passed in. A helper also converts pixels into density-independent pixels based on the display
 * density.
 */
package nl.obbetix.units.webshop;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import nl.obbetix.helpers.PicassoTransform;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UAModel;
import nl.obbetix.volvoniham.R;

public class WebshopCategoriesAdapter extends ArrayAdapter<UAModelCategory> {

    private Context                 context;
    private int                     resource;
    private List<UAModelCategory>   categories;
    private ColorSchemeModel      csModel;

    /**
     * context must be an Activity, because getView casts it to get the layout inflater.
     */
    public WebshopCategoriesAdapter(Context context, int resource, List<UAModelCategory> categories) {
        super(context, resource, categories);
        this.context    = context;
        this.resource   = resource;
        this.categories = categories;

        this.csModel      = UAModel.getInstance(context).getColorSchemeModel();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;

        if (itemView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // Inflating with the parent but with false attaches nothing yet, while the parent's
            // layout params still apply to the row's root.
            itemView = inflater.inflate(this.resource, parent, false);
        }

        UAModelCategory currentCategory = this.categories.get(position);

        RelativeLayout categoryWrapper = (RelativeLayout) itemView.findViewById(R.id.webshop_category_button_wrapper);
        GradientDrawable categoryWrapperDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.webshop_category_wrapper);
        // mutate gives this drawable its own state, so the stroke set next does not change the
        // shared copy used by other views loaded from the same resource.
        categoryWrapperDrawable.mutate();
        categoryWrapperDrawable.setStroke(2, context.getResources().getColor(R.color.seperator));
        categoryWrapper.setBackgroundDrawable(categoryWrapperDrawable);
        // The 2 pixel padding matches the 2 pixel stroke, so the content sits inside the border.
        categoryWrapper.setPadding(2, 2, 2, 2);

        TextView categoryButtonText = (TextView) itemView.findViewById(R.id.webshop_category_button_text);
        categoryButtonText.setText(currentCategory.getName());
        categoryButtonText.setTextColor(Color.BLACK);

        ImageView categoryButtonImage = (ImageView) itemView.findViewById(R.id.webshop_category_button_image);
        // The placeholder shows while the image loads and the error image shows if loading fails;
        // fit with centerCrop scales the image to fill the view and crops the overflow, and the
        // top corners are then rounded with radius 20.
        Picasso.with(this.context)
                .load(currentCategory.getThumb())
                .fit()
                .centerCrop()
                .error(R.drawable.image_error)
                .placeholder(R.drawable.image_placeholder)
                .transform(new PicassoTransform.RoundTopCorners(20.0f))
                .into(categoryButtonImage);


        return itemView;
    }

    public float convertPixelsToDp(float px){
        Resources resources = this.context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 gives the pixels per dp, e.g. at 320 dpi it is 2, so 100 px gives 50
        // dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
}
