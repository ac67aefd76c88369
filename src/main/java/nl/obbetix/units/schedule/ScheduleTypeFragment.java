/*
 * Lists the appointment types of the chosen location as single-choice rows and stores the uid of
 * the type last tapped in the email model. Once a type is set, it passes the model on to
 * ScheduleOptionFragment. The location is resolved from the model's location name through
 * ScheduleModel's static map, so the arguments must carry a model with a known location name.
 */
package nl.obbetix.units.schedule;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class ScheduleTypeFragment extends Unit {	
	
	@SuppressWarnings("unused")
	private static final String TAG = "ScheduleUnitFragment.class"; 
	
	ArrayList<ModAppointmentType> appointmentTypes;
	ScheduleEmailModel scheduleEmail;
	/**
	 * The icon of the row currently marked; it is null until the first tap, which is why the
	 * deselect step checks for it.
	 */
	private TextView selectedItemIcon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		scheduleEmail = getArguments().getParcelable("schedule_email");
		
		ModBranchLocation location = ScheduleModel.getBranchLocation(scheduleEmail.getLocationName());
		appointmentTypes = location.getTypesObjects();	
		
		rootView = inflater.inflate(R.layout.schedule_category_selection, null, false);
		
		iniUnit();
		return rootView;
	}
	
	private void iniUnit() {
		
		LinearLayout optionListLayout = (LinearLayout) rootView.findViewById(R.id.option_list_container);		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		for (final ModAppointmentType type : appointmentTypes) {	
			
			final View optionItem = inflater.inflate(R.layout.schedule_category_item, null);						
			TextView optText = (TextView) optionItem.findViewById(R.id.option_text);
			optText.setText(type.getName());			
			optionListLayout.addView(optionItem);
			
			// Taps act as a radio group: the previous icon is reset to the default string, then
			// the tapped icon is marked and remembered, so at most one row shows as selected.
			optionItem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					// Deselect previous item
					if (selectedItemIcon != null) {
						selectedItemIcon.setText(getResources().getString(R.string.schedule_selection_radio_default));
					}
					
					// Each tap overwrites the stored uid, so the type tapped last is the one
					// carried forward; tapping the marked row again keeps it selected.
					scheduleEmail.setAppointmentTypeUid(type.getUid());
					
					TextView selectIcon = (TextView) optionItem.findViewById(R.id.schedule_option_icon);					
					selectIcon.setText(getResources().getString(R.string.schedule_selection_radio_selected));
					selectedItemIcon = selectIcon;					
				}
			});			
		}
		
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
	
	/**
	 * Goes on once a type was tapped, as the option screen shows that type's options.
	 */
	private void goNext() {
		// With no type stored, the tap on next is ignored, and the screen stays as it is without
		// any message.
		if (scheduleEmail.getSelectedType() == null) {
			return;
		}
		ScheduleOptionFragment fragment = new ScheduleOptionFragment();
		Bundle bundle = new Bundle();
        bundle.putParcelable("schedule_email", scheduleEmail);
        fragment.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.replace(R.id.frame_container, fragment);
		ft.commit();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
