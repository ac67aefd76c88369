/*
 * Builds a compound selector from the cool_spinner layout: the spinner and its arrow label are
 * taken out of the inflated layout and added to this view, and tapping the arrow opens the
 * spinner's drop-down. Entries go into a UAArrayAdapter, and a parallel tags list gets one tag per
 * entry, so the selected position indexes both. The constructor runs resetAllFields before any
 * field can be added.
 */
package nl.obbetix.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import nl.obbetix.adapters.UAArrayAdapter;
import nl.obbetix.volvoniham.R;

public class UASpinnerSelector extends LinearLayout
{
	private Spinner spinner;
	private TextView arrowIcon;
	private UAArrayAdapter adapter;
	private ArrayList<Object> tags = new ArrayList<Object>();

	public UASpinnerSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setView();
	}

	@SuppressLint("InflateParams")
	private void setView()
	{
		LinearLayout linear = (LinearLayout) LayoutInflater.from(this.getContext()).inflate(R.layout.cool_spinner, null);
		this.arrowIcon = (TextView) linear.findViewById(R.id.icon);
		float scale = this.getContext().getResources().getDisplayMetrics().density;
		// Converts 5 dp to pixels, with the +0.5 for rounding; at density 2.0 this gives 10.5 px.
		float cornerRadius = (5 * scale + 0.5f);
		// Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the right-hand corners are rounded.
		RoundRectShape rect = new RoundRectShape(new float[] { 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0 }, null,
				null);
		UAHighlightHelper highlightHelper = new UAHighlightHelper();
		highlightHelper.setUAHighlight(this.arrowIcon, rect, this.arrowIcon);
		this.spinner = (Spinner) linear.findViewById(R.id.spinner);
		this.resetAllFields();
		// Detaches both children from the inflated layout, since a view that still has a parent
		// cannot be added to this one.
		linear.removeAllViews();
		this.addView(this.spinner);
		this.addView(this.arrowIcon);
		this.arrowIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The spinner is clickable only for this call, so performClick can open it and it
				// is unclickable again afterwards.
				UASpinnerSelector.this.spinner.setClickable(true);
				UASpinnerSelector.this.spinner.performClick();
				UASpinnerSelector.this.spinner.setClickable(false);
			}
		});
	}

	public void resetAllFields()
	{
		// Replaces the adapter and clears the tags, so tags line up with the new fields' positions.
		this.tags.clear();
		this.adapter = new UAArrayAdapter(this.getContext(), R.layout.cool_spinner_item, R.id.spinner_text);
		this.spinner.setAdapter(this.adapter);
	}

	public void addFields(String... strings)
	{
		for (String field : strings)
		{
			this.adapter.add(field);
			this.tags.add("");
		}
	}

	public void addField(String field, Object tag)
	{
		this.adapter.add(field);
		this.tags.add(tag);
	}

	public String getSeletctedField()
	{
		return (String) this.spinner.getSelectedItem();
	}

	public Object getSeletctedTag()
	{
		int position = this.spinner.getSelectedItemPosition();
		// Needs a selected entry: with no entries the position is -1 and the list lookup throws.
		return this.tags.get(position);
	}

	public void setSelected(int position)
	{
		this.spinner.setSelection(position);
	}

	public int getSelectedItemPosition()
	{
		return this.spinner.getSelectedItemPosition();
	}

	public void onItemSelectedListener(final AdapterView.OnItemSelectedListener listener)
	{
		this.spinner.setOnItemSelectedListener(listener);
		this.spinner.getSelectedItemPosition();
	}
	
	public void setAdapter(ArrayAdapter<String> adapter)
	{
		// Only the spinner's adapter changes; addField and addFields keep adding to the internal
		// adapter and the tags list.
		this.spinner.setAdapter(adapter);
	}

	public void setTextColor(int color)
	{
		this.arrowIcon.setTextColor(color);
	}
}
