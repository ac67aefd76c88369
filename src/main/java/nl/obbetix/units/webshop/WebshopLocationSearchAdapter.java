/*
 * Adapts a list of geocoded addresses to rows of a list or dropdown, each showing one address's
 * formatted text. The row layout resource is kept so that rows can be inflated on demand.
 */
package nl.obbetix.units.webshop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nl.obbetix.geocoder.UAAddress;

/**
 * The address suggestions of the webshop's location finder: one row per address, showing its
 * formatted address.
 */
public class WebshopLocationSearchAdapter extends ArrayAdapter<UAAddress> {

	private int resource;

	public WebshopLocationSearchAdapter(Context context, int resource, List<UAAddress> addresses) {
		super(context, resource, addresses);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list passes one and inflates the resource only otherwise.
		// The cast below requires the resource's root view to be a TextView.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		((TextView) row).setText(getItem(position).getFormattedAddress());
		return row;
	}
}
