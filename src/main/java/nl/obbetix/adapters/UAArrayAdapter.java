/*
 * ArrayAdapter of strings that colors each row's text with the inactive element color from the
 * scheme object fetched in the constructor.
 */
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

	public UAArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);

		color = UAModel.getInstance(context).getColorSchemeModel();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Colours the view the super call returns, recycled or newly inflated.
		View view = super.getView(position, convertView, parent);
		// A row whose root is neither kind of text view keeps its layout's own color.
		if (view instanceof TextView)
			((TextView) view).setTextColor(color.getElemenInactFGColour());
		else if (view instanceof EditText)
			((EditText) view).setTextColor(color.getElemenInactFGColour());

		return view;
	}
}
