/*
 * Lists the options of the appointment type chosen earlier and lets the user toggle any number of
 * them, adding or removing each option's uid on the email model. It then passes that model to
 * ScheduleExtraDetailsFragment. The location name and type in the model are resolved through the
 * static ScheduleModel lookup, so both must be set before this screen opens.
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
import nl.obbetix.units.schedule.ModAppointmentType.AppointmentOptions;
import nl.obbetix.volvoniham.R;

public class ScheduleOptionFragment extends Unit {	
	
	@SuppressWarnings("unused")
	private static final String TAG = "ScheduleUnitFragment.class"; 
	
	private ArrayList<AppointmentOptions> options;
	private ScheduleEmailModel scheduleEmail;	
	/**
	 * Holds the icon views of the ticked rows; the list is created anew each time the view is
	 * created.
	 */
	private ArrayList<TextView> selectedOptionIcons;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		
		 scheduleEmail = getArguments().getParcelable("schedule_email");
		
		// A location name missing from the map gives null here, as HashMap.get does for an absent
		// key.
		ModBranchLocation location = ScheduleModel.getBranchLocation(scheduleEmail.getLocationName());
		// The type step goes on only once a type was picked.
		ModAppointmentType type = location.getType(scheduleEmail.getSelectedType());
		options = type.getAppointmentOptions();
		selectedOptionIcons = new ArrayList<TextView>();
		rootView = inflater.inflate(R.layout.schedule_option_selection, null, false);		
		iniUnit();		
		return rootView;
	}
	
	private void iniUnit() {
		
		LinearLayout optionListLayout = (LinearLayout) rootView.findViewById(R.id.option_list_container);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		// Each row gets its own listener, which captures that row's option and view, so a tap
		// changes only that row's icon and uid.
		for (final AppointmentOptions option : options) {
			
			final View optionItem = inflater.inflate(R.layout.schedule_option_item, null);						
			TextView optText = (TextView) optionItem.findViewById(R.id.option_text);
			optText.setText(option.getName());			
			optionListLayout.addView(optionItem);
			
			optionItem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					TextView selectIcon = (TextView) optionItem.findViewById(R.id.schedule_option_icon);

					// Presence of the icon in the list is the selection state. Tapping a ticked
					// row clears the tick and removes the uid; tapping any other row adds both.
					// Two taps on one row therefore leave the model as it was.
					if (selectedOptionIcons.contains(selectIcon)) {
						selectIcon.setText("");
						selectedOptionIcons.remove(selectIcon);
						scheduleEmail.removeAppointmentOption(option.getUid());
					} else {
						selectIcon.setText(getResources().getString(R.string.schedule_selection_tick));
						selectedOptionIcons.add(selectIcon);
						scheduleEmail.addAppointmentOption(option.getUid());				
					}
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
	 * No option has to be chosen; the model goes on with whatever uids were added, possibly none.
	 */
	private void goNext() {
		ScheduleExtraDetailsFragment fragment = new ScheduleExtraDetailsFragment();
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
