/*
 * Shows the face unit as a list of people grouped under titled sections, built from the
 * UAModelFace supplied through getUnitModel. Tapping a person opens FragFaceUnitDetail with that
 * person's item. When the model has no items, the list is hidden and a message is shown in its
 * place.
 */
package nl.obbetix.units.face;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import nl.obbetix.adapters.PartitionedListAdapter;
import nl.obbetix.custom.UARelativeLayout;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class UAFragFace extends Unit {
	
	/* Unit properties keys */
	public static final String LAYOUT = "layout",
			FACE_ITEM = "item";

	private UAModelFace fModel;
	private ListView faceList;
	private PartitionedListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// get the base layout of the unit from its layout file
		rootView = inflater.inflate(R.layout.face_unit, container, false);
		rootView.setBackgroundColor(Color.WHITE);

		// Fill properties with unit model
		fModel = (UAModelFace) this.getUnitModel();

		// Must run after fModel is set, since iniUnit reads it straight away.
		iniUnit();

		return rootView;
	}

	/**
	 * initialise unit and add face items to listview
	 */
	public void iniUnit(){
		faceList = (ListView)rootView.findViewById(R.id.face_list);

		if(this.fModel.hasFaceItems()) {
			String[] headings = this.fModel.getFaceTitles();
			adapter = new PartitionedListAdapter(getActivity());

			// Each group with people becomes one partition, with headings[i] as its title. headings
			// must therefore have at least getFaceGroupCount() entries.
			for(int i = 0, count = this.fModel.getFaceGroupCount(); i < count; i++) {
				String[] group = fModel.getGroupArrayFromPosition(i);
				// A null group gets no section, but the heading index stays i, so the remaining
				// titles still match their group positions.
				if (group != null) {
					adapter.addPartition(headings[i], new ArrayAdapter<>(getActivity(), R.layout.face_list_item, group));
				}
			}
			faceList.setAdapter(adapter);
			faceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The row is mapped back to a person by its displayed text. An ArrayAdapter
					// given only a layout id requires that layout to be a TextView, which makes
					// the cast hold for person rows.
					String value = ((TextView)v).getText().toString();
					Bundle bundle = new Bundle();
					bundle.putParcelable("item", fModel.getFaceItemFromValue(value));
					navigateTo(new FragFaceUnitDetail(), bundle, true);
				}
			});
		}
		else{
			setNoList();
		}
	}

	/**
	 * Hides the list and adds a centred message to the root view, which must be a UARelativeLayout
	 * for the cast to succeed; the 20 top margin is in pixels.
	 */
	private void setNoList() {
		faceList.setVisibility(View.GONE);
		
		TextView tv = new TextView(getActivity());

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 20, 0, 0);
		tv.setLayoutParams(llp);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setText("Darn! Nothing to see here...");
		((UARelativeLayout) rootView).addView(tv);
	}
}
