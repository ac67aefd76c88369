package nl.obbetix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UAModel;

public class UAArrayAdapter extends ArrayAdapter<String> {

	private ColorSchemeModel color;

	public UAArrayAdapter(Context context, int resource, int viewGroup) {
		super(context, resource, viewGroup);

		color = UAModel.getInstance(context).getColorSchemeModel();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Colours only a recycled view; the super call may then return that same view.
		if (convertView instanceof TextView)
			((TextView) convertView).setTextColor(color.getElemenInactFGColour());
		else if (convertView instanceof EditText)
			((EditText) convertView).setTextColor(color.getElemenInactFGColour());

		return super.getView(position, convertView, parent);
	}
}
