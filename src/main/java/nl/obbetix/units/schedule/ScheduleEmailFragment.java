/*
 * Final form step of the appointment flow. It inflates the email form, fills the title spinner
 * with four fixed entries, and makes the send text return to branch-location selection.
 */
package nl.obbetix.units.schedule;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class ScheduleEmailFragment extends Unit {

    private static final String TAG = "ScheduleUnitFragment.class";

    private static Spinner titleSpinner;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// The layout is inflated with no parent, so layout_* attributes on the XML root are not
		// applied.
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.schedule_email_form, null, false);

        iniUnit();
        return rootView;
	}

    private void iniUnit() {
        titleSpinner = (Spinner) rootView.findViewById(R.id.schedule_title_spinner);
        // Each row uses the cool_spinner_item layout, and the adapter writes the entry text into
        // its spinner_text view.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.cool_spinner_item, R.id.spinner_text);
        adapter.add("Mr");
        adapter.add("Miss");
        adapter.add("Dr");
        adapter.add("Dude");
        titleSpinner.setAdapter(adapter);

        TextView nextText = (TextView) rootView.findViewById(R.id.send_text);
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToStart();
            }
        });
    }


    private void backToStart() {
        ScheduleLocationSelectFragment fragment = new ScheduleLocationSelectFragment();
        // A fresh location-selection fragment replaces the content. This form goes onto the back
        // stack, so the back key reopens it.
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
