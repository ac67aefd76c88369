/*
 * Shows the branch locations of the current schedule model in a selector. On next, it records the
 * chosen location in a new ScheduleEmailModel and opens ScheduleCalendarFragment with that model
 * under "schedule_email". Location names and branch objects come from the static state of
 * ScheduleModel, so a model must have been built before this screen's view is created.
 */
package nl.obbetix.units.schedule;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import nl.obbetix.custom.UASpinnerSelector;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.Template;

public class ScheduleLocationSelectFragment extends Unit {	
	
	@SuppressWarnings("unused")
	private static final String TAG = "ScheduleUnitFragment.class"; 
	
	ScheduleModel appointmentData;
	String unitName;
	ArrayList<String> locationList;
	
	/**
	 * Created along with the fragment and filled only in goNext, just before it is handed to the
	 * calendar screen.
	 */
	ScheduleEmailModel scheduleEmail = new ScheduleEmailModel();
	UASpinnerSelector locationSelector;
	String selection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		appointmentData = ScheduleModel.getInstance();
		unitName = appointmentData.getName();
		// The names come in HashMap key order, which is not sorted, so the order on screen follows
		// that order.
		locationList = appointmentData.getBranchLocationNames();
		((Template) getActivity()).setUnitTitle(unitName);		
		rootView = inflater.inflate(R.layout.schedule_loc_selection, container, false);
        
		locationSelector = (UASpinnerSelector) rootView.findViewById(R.id.loc_selector);
		
		iniUnit();		
		
		return rootView;
	}
	
	private void iniUnit() {
		// Add field to selector
		for (String location : locationList) {			
			// Each field pairs the displayed name with the branch's uid as its tag; both values
			// come from the same location map, keyed by name.
			String tag = ScheduleModel.getBranchLocation(location).getUid();
			locationSelector.addField(location, tag);
		}		
		
		//set the first field as selected
		locationSelector.setSelected(0);
		
		// Next button
		TextView nextText = (TextView) rootView.findViewById(R.id.next_text);
		nextText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goNext();
			}
		});
		
		TextView nextArrow = (TextView) rootView.findViewById(R.id.next_arrow);
		nextArrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goNext();
			}
		});
	}
	
	private void goNext() {
		// The selected field is used as the key into the name-keyed location map, and the same
		// value is stored as the location name that later screens look up again.
		ModBranchLocation branch = ScheduleModel.getBranchLocation(locationSelector.getSeletctedField());
		scheduleEmail.setLocation(branch, locationSelector.getSeletctedField());
		
		ScheduleCalendarFragment fragment = new ScheduleCalendarFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		Bundle bundle = new Bundle();
        bundle.putParcelable("schedule_email", scheduleEmail);
        fragment.setArguments(bundle);
        ft.addToBackStack(null);
		ft.replace(R.id.frame_container, fragment);
		ft.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
