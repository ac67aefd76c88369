/*
 * Date-picking step of the appointment flow. onCreateView reads the ScheduleEmailModel passed
 * under "schedule_email" and looks up its branch location by name. iniUnit then wires the next and
 * month-arrow controls. The location's session calendar is shared state: setCalendarView moves it
 * by whole months, and setSelectedDay writes the chosen day into it and copies it into the email
 * model. Month data arrives asynchronously, and the grid stays hidden behind the progress bar
 * until the handler installs the adapter. goNext passes the same email model on to the
 * type-selection fragment.
 */
package nl.obbetix.units.schedule;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import nl.obbetix.adapters.ScheduleCalendarAdapter;
import nl.obbetix.custom.ExpandableHeightGridView;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

/**
 * Fragment that handles the part where the user can pick a date
 *
 */
public class ScheduleCalendarFragment extends Unit {
    private View selectedView;
    /**
     * Starts at 0, which the first grid load receives as its selected day; the month arrows pass
     * -1 instead.
     */
    private int daySelection = 0;
    private ProgressBar calendarProgress;
    private ScheduleModel appointmentData;
    private ModBranchLocation selectedLocation;
    private ScheduleEmailModel scheduleEmail;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.schedule_calendar, container, false);
        scheduleEmail = getArguments().getParcelable("schedule_email");
        // The lookup uses the branch name stored in the email model, so setLocation must have run
        // earlier in the flow.
        selectedLocation = ScheduleModel.getBranchLocation(scheduleEmail.getLocationName());
        iniUnit();
        return rootView;
    }

    public void setSelectedDay(int selection) {
        Calendar cal = selectedLocation.getSessionCalendar();
        cal.set(Calendar.DAY_OF_MONTH, selection);
        // setAppointmantDate stores a clone, so later month arrows that move the session calendar
        // do not change the saved date.
        scheduleEmail.setAppointmantDate(cal);
        daySelection = selection;
    }

    private void iniUnit() {
        calendarProgress = (ProgressBar) rootView.findViewById(R.id.calendar_progress_bar);

        TextView nextText = (TextView) rootView.findViewById(R.id.next_text);
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });

        TextView nextArrow = (TextView) rootView.findViewById(R.id.next_arrow);
        nextArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });

        // An offset of 0 redraws the month the session calendar already holds, so returning to
        // this fragment shows the month last viewed.
        setCalendarView(0,daySelection);

        TextView calendarUp = (TextView) rootView.findViewById(R.id.schedule_cal_up);
        calendarUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up moves one month forward; -1 means no day is highlighted in the newly shown
                // month.
                setCalendarView(1,-1);
            }
        });

        TextView calendarDown = (TextView) rootView.findViewById(R.id.schedule_cal_down);
        calendarDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCalendarView(-1,-1);
            }
        });
    }

    private void goNext(){
        ScheduleTypeFragment fragment = new ScheduleTypeFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("schedule_email", scheduleEmail);
        fragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Added to the back stack so the back key returns to this calendar.
        ft.addToBackStack(null);
        ft.replace(R.id.frame_container, fragment);
        ft.commit();
    }

    private void setCalendarView(int monthOffset, final int daySelect){
        final Calendar calendar = selectedLocation.getSessionCalendar();
        // The shared calendar itself is moved, not a copy. Calendar.add clamps the day: from
        // January 31, +1 gives February 28 (or 29).
        calendar.add(Calendar.MONTH, monthOffset);
        final ScheduleCalendarFragment fragment = this;
        final ExpandableHeightGridView calendarGrid = (ExpandableHeightGridView) rootView.findViewById(R.id.calendar_grid);

        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                calendarProgress.setVisibility(View.INVISIBLE);
                calendarGrid.setVisibility(View.VISIBLE);
                // The message carries the padded day list built by getDailyAvailavbilityByMonth
                // (42 cells on success).
                ArrayList<ScheduleDayModel> scheduleDays = (ArrayList<ScheduleDayModel>) msg.obj;
                ScheduleCalendarAdapter adapter = new ScheduleCalendarAdapter(fragment, scheduleDays, daySelect);
                calendarGrid.setAdapter(adapter);
                calendarGrid.setExpanded(true);
                TextView monthYearText = (TextView) rootView.findViewById(R.id.mont_year_text);
                String[] months = new DateFormatSymbols().getMonths();
                // DateFormatSymbols months are indexed from 0, the same as Calendar.MONTH; for
                // example, MONTH 2 gives the locale's name for March.
                monthYearText.setText(months[calendar.get(Calendar.MONTH)]+" "+calendar.get(Calendar.YEAR));
                return false;
            }
        });
        // The grid is hidden before the request because, for an already-fetched month, the handler
        // runs inside getDailyAvailavbilityByMonth. Hiding the grid after that call would hide the
        // filled grid again.
        calendarGrid.setVisibility(View.INVISIBLE);
        calendarProgress.setVisibility(View.VISIBLE);
        selectedLocation.getDailyAvailavbilityByMonth(handler);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
