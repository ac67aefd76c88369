/*
 * Collects extra details for an appointment: a spinner with four fixed times and a yes/no cost
 * choice made by tapping two text views. It then passes on the email model it received under
 * "schedule_email" to ScheduleEmailFragment. onCreateView reads that model from the arguments
 * before iniUnit wires the views, so the fragment must be created with that argument set.
 */
package nl.obbetix.units.schedule;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class ScheduleExtraDetailsFragment extends Unit {	
	
	@SuppressWarnings("unused")
	private static final String TAG = "ScheduleUnitFragment.class"; 
	Spinner timeSpinner;	
	/**
	 * Starts false, becomes true only when the yes button is tapped, and the no button sets it
	 * back to false.
	 */
	boolean costIndication;
	ScheduleEmailModel scheduleEmail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scheduleEmail = getArguments().getParcelable("schedule_email");
		// Inflates without a parent, so the container's layout parameters are not applied;
		// rootView is inherited from Unit and is the view iniUnit searches for its child views.
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.schedule_extra_details, null, false);		
		iniUnit();		
		return rootView;
	}
	
	private void iniUnit() {
		//time spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.cool_spinner_item, R.id.spinner_text);
		adapter.add("10.00uur");
		adapter.add("10.30uur");
		adapter.add("11.00uur");
		adapter.add("11.30uur");		
		
		timeSpinner = (Spinner) rootView.findViewById(R.id.schedule_times_spinner);
		timeSpinner.setAdapter(adapter);	
		
		final TextView noButt = (TextView) rootView.findViewById(R.id.cost_no);
		final TextView yesButt = (TextView) rootView.findViewById(R.id.cost_yes);
		
		// The two buttons behave as a radio pair: the tapped one shows the tick string and the
		// other is reset to the default string, so after any tap only one of them shows a tick.
		yesButt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				yesButt.setText(getResources().getString(R.string.schedule_baloon_tick));
				noButt.setText(getResources().getString(R.string.schedule_selection_radio_default));
				costIndication = true;
			}
		});	
		
		noButt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				noButt.setText(getResources().getString(R.string.schedule_baloon_tick));
				yesButt.setText(getResources().getString(R.string.schedule_selection_radio_default));
				costIndication = false;
			}
		});	
		
		// The label and the arrow both call goNext, so tapping either one moves to the next
		// screen.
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
	 * Hands the email model on to the email fragment; the chosen time and costIndication have no
	 * place in it and stay here.
	 */
	private void goNext() {
		ScheduleEmailFragment fragment = new ScheduleEmailFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("schedule_email", scheduleEmail);
		fragment.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Adding the replace to the back stack lets the back key bring this screen back after the
		// email screen replaces it.
		ft.addToBackStack(null);
		ft.replace(R.id.frame_container, fragment);
		ft.commit();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
