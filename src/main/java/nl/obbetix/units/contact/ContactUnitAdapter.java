/*
 * Binds a list of ModelContactItem records to rows of the contact_item layout for an Android list
 * view. getView inflates a row once, caches its child views in a ViewHolder kept as the row's tag,
 * and on every call shows each text field only when the item's value is non-empty. When an item
 * has a map, the row loads a static map image for its coordinates through Picasso, and a tap opens
 * UAMap with the item passed as a Parcelable extra. The constructor's context is used for
 * inflation, screen size, image loading and starting that activity.
 */
package nl.obbetix.units.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.UAMap;

public class ContactUnitAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<ModelContactItem> items;
    /**
     * Only compared with 1 in getView: when it is 1, each newly inflated row has its root
     * background drawable cleared.
     */
    private int size;

    public ContactUnitAdapter(Context context, List<ModelContactItem> items, int size) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);
        this.size = size;
    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows, so the list view never asks for a row from it.
        return items != null ? items.size() : 0;
    }

    @Override
    public ModelContactItem getItem(int position) {
        // Also used by the map click listener to fetch the item whose position was stored in the
        // image's tag.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so the same item gets a different id if it moves in the list.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A row is inflated only when no recycled view is offered; a recycled view brings its
        // ViewHolder back through getTag, so the findViewById lookups run once per row.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.contact_item, null);
            if (size == 1) {
                View rootItemLayout = convertView.findViewById(R.id.contactItemRoot);
                rootItemLayout.setBackgroundDrawable(null);
            }

            holder.name = (TextView) convertView.findViewById(R.id.contactLVName);
            holder.address = (TextView) convertView.findViewById(R.id.contactLVStreet);
            holder.postcodeAndCity = (TextView) convertView.findViewById(R.id.contactLVPcCity);
            holder.country = (TextView) convertView.findViewById(R.id.contactLVCountry);
            holder.phone = (TextView) convertView.findViewById(R.id.contactLVTelephone);
            holder.mobile = (TextView) convertView.findViewById(R.id.contactLVMobile);
            holder.email = (TextView) convertView.findViewById(R.id.contactLVEmail);
            holder.comment = (TextView) convertView.findViewById(R.id.contactLVComment);
            holder.map = (ImageView) convertView.findViewById(R.id.contactLVMap);

            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // Every field sets VISIBLE as well as GONE because a recycled row may still carry the
        // visibility left by the item it showed before.
        if (!items.get(position).getName().isEmpty()) {
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(items.get(position).getName());
        } else holder.name.setVisibility(View.GONE);

        if (!items.get(position).getAddreesLine().isEmpty()) {
            holder.address.setVisibility(View.VISIBLE);
            holder.address.setText(items.get(position).getAddreesLine());
        } else holder.address.setVisibility(View.GONE);

        // Postcode and city share one line and appear only when both are non-empty; if either is
        // empty, the whole line is hidden.
        if (!items.get(position).getPostalcode().isEmpty() && !items.get(position).getCity().isEmpty()) {
            holder.postcodeAndCity.setVisibility(View.VISIBLE);
            holder.postcodeAndCity.setText(items.get(position).getPostalcode() + " " + items.get(position).getCity());
        } else holder.postcodeAndCity.setVisibility(View.GONE);

        if (!items.get(position).getCountry().isEmpty()) {
            holder.country.setVisibility(View.VISIBLE);
            holder.country.setText(items.get(position).getCountry());
        } else holder.country.setVisibility(View.GONE);

        if (!items.get(position).getPhone().isEmpty()) {
            holder.phone.setVisibility(View.VISIBLE);
            holder.phone.setText(items.get(position).getPhone());
            // Linkify runs after setText so the number in the new text becomes a tappable link.
            Linkify.addLinks(holder.phone, Linkify.PHONE_NUMBERS);
        } else holder.phone.setVisibility(View.GONE);

        if (!items.get(position).getMobile().isEmpty()) {
            holder.mobile.setVisibility(View.VISIBLE);
            holder.mobile.setText(items.get(position).getMobile());
            Linkify.addLinks(holder.mobile, Linkify.PHONE_NUMBERS);
        } else holder.mobile.setVisibility(View.GONE);

        if (!items.get(position).getEmail().isEmpty()) {
            holder.email.setVisibility(View.VISIBLE);
            holder.email.setText(items.get(position).getEmail());
            Linkify.addLinks(holder.email, Linkify.EMAIL_ADDRESSES);
        } else holder.email.setVisibility(View.GONE);

        if (!items.get(position).getComment().isEmpty()) {
            holder.comment.setVisibility(View.VISIBLE);
            holder.comment.setText(items.get(position).getComment());
        } else holder.comment.setVisibility(View.GONE);

        if (items.get(position).hasMap()) {
            holder.map.setVisibility(View.VISIBLE);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The map view spans the screen width and is a quarter as tall, e.g. a 1080-pixel-wide
            // screen gives a 1080 by 270 view.
            int width = windowManager.getDefaultDisplay().getWidth();

            holder.map.getLayoutParams().width = width;
            holder.map.getLayoutParams().height = width/4;

            // The position is read back in the click listener
            holder.map.setTag(position);

            // The placeholders are filled below; the requested 800 by 200 image has the same 4:1
            // ratio as the view sized above.
            String url = "https://maps.googleapis.com/maps/api/staticmap?sensor=false&zoom=18&format=png&center=__LAT__,__LNG__&size=__DX__x__DY__&markers=color:red%7C__LAT__,__LNG__";
            // Coordinates are inserted as float strings, and replace changes every occurrence, so
            // both the centre and the marker get the same point.
            url = url.replace("__LAT__", items.get(position).getLatitude() + "");
            url = url.replace("__LNG__", items.get(position).getLongitude() + "").replace("__DX__", "800").replace("__DY__", "200");

            Picasso.with(context).load(url).into(holder.map);

            holder.map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, UAMap.class);
                    // The flag and the item under contactItem are the extras UAMap receives; the
                    // item is carried through ModelContactItem's Parcelable methods.
                    i.putExtra("contact", 1);
                    i.putExtra("contactItem", getItem((Integer) v.getTag()));
                    context.startActivity(i);
                }
            });
        } else holder.map.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * One instance per inflated row, stored as that row's tag.
     */
    private class ViewHolder {
        TextView name;
        TextView address;
        TextView postcodeAndCity;
        TextView country;
        TextView phone;
        TextView mobile;
        TextView email;
        TextView comment;
        ImageView map;
    }

}
