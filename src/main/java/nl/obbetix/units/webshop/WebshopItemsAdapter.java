/*
 * Feeds shop items into list rows that show a title, tag, summary and thumbnail, and starts a
 * spinning icon on each row while the thumbnail loads through Picasso. The adapter keeps its own
 * item list, and getCount and getItem read from that list rather than from the one given to the
 * ArrayAdapter parent, so setNewItemList can swap the list in place. The foreground colour is read
 * once from the shared colour scheme when the adapter is built.
 */
package nl.obbetix.units.webshop;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import nl.obbetix.adapters.AdapterMessageListener;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UAModel;
import nl.obbetix.volvoniham.R;

public class WebshopItemsAdapter extends ArrayAdapter<UAModelItem> {

    private Context                     context;

    private List<UAModelItem>           items;
    private AdapterMessageListener      listener;

    private ColorSchemeModel          csModel;
    /**
     * Cached in the constructor, so this adapter does not pick up later changes to the colour
     * scheme.
     */
    private int                         fgColor;

     /**
     * Constructor
     *
     * @param items     the List of Item objects to be added to the ListView
     * @param context   the context in which the list is presented
     * @param resource  the layout resource passed on to the ArrayAdapter
     */
    public WebshopItemsAdapter(List<UAModelItem> items, Context context, int resource, AdapterMessageListener listener) {
        super(context, resource, items);

        this.items  = items;
        this.listener = listener;
        this.context  = context;
        this.csModel   = UAModel.getInstance(context).getColorSchemeModel();

        fgColor = csModel.getElemenInactFGColour();
    }

    /**
     * Only the reference is replaced, and the same adapter is returned for chaining; nothing here
     * tells the list view to redraw, so the caller must do that. The parent ArrayAdapter still
     * holds the original list, which matters for any parent method not overridden here.
     */
    public WebshopItemsAdapter setNewItemList(List<UAModelItem> items) {
        this.items = items;
        return this;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public UAModelItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int index, View view, ViewGroup parent) {

        if (view == null) {
            // Inflating with a null parent means the layout params on the row's root in the XML
            // are not applied.
            view = LayoutInflater.from(this.context).inflate(R.layout.webshop_item_widget, null);
        }

        UAModelItem item = items.get(index);


        // A null field empties its text, so a recycled row shows nothing left over from an
        // earlier item.
        if (item.getName() != null) {
            TextView itemNameText = (TextView) view.findViewById(R.id.webshop_item_title);
            itemNameText.setText(item.getName());
            itemNameText.setTextColor(this.fgColor);
        } else {
            ((TextView) view.findViewById(R.id.webshop_item_title)).setText("");
        }

        if (item.getTag() != null) {
            TextView itemTag = (TextView) view.findViewById(R.id.webshop_item_tag);
            itemTag.setText(item.getTag());
            itemTag.setTextColor(this.fgColor);
        } else {
            ((TextView) view.findViewById(R.id.webshop_item_tag)).setText("");
        }

        if (item.getSummary() != null) {
            TextView shortDescription = (TextView) view.findViewById(R.id.webshop_item_summary);
            shortDescription.setText(item.getSummary());
            shortDescription.setTextColor(this.fgColor);
        } else {
            ((TextView) view.findViewById(R.id.webshop_item_summary)).setText("");
        }

        ImageView itemThumb = (ImageView) view.findViewById(R.id.webshop_item_thumb);

        RelativeLayout itemThumbLayout = (RelativeLayout) view.findViewById(R.id.webshop_item_thumb_wrapper);
        // The wrapper's background from the layout must be a GradientDrawable, or this cast fails.
        GradientDrawable catImageShape = (GradientDrawable) itemThumbLayout.getBackground();
        catImageShape.setColor(this.context.getResources().getColor(R.color.dark_grey));

        // Turns from 0 to 350 degrees around the icon's centre every 700 ms, repeating without end
        // at a steady speed because of the linear interpolator.
        RotateAnimation anim = new RotateAnimation(0.0f, 350.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(700);

        Fontastic loading_icon = (Fontastic) view.findViewById(R.id.webshop_item_image_loading);

        // startAnimation replaces any animation already running on a reused row's icon.
        loading_icon.startAnimation(anim);

        // Picasso cancels any earlier request for the same ImageView, so a reused row that was
        // scrolled past quickly ends up with this item's image; fit with centerCrop fills the
        // frame and crops the overflow.
        Picasso.with(this.context)
                .load(item.getThumbSrc())
                .error(R.drawable.image_error)
                .fit()
                .centerCrop()
                .into(itemThumb);

        return view;
    }
}
