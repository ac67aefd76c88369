package nl.obbetix.volvoniham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import nl.obbetix.model.UAModel;
import nl.obbetix.units.schedule.ModBranchLocation;
import nl.obbetix.units.schedule.ScheduleDayModel;
import nl.obbetix.units.schedule.ScheduleEmailFragment;
import nl.obbetix.units.schedule.ScheduleEmailModel;
import nl.obbetix.units.schedule.ScheduleLocationSelectFragment;
import nl.obbetix.units.schedule.ScheduleModel;
import nl.obbetix.units.schedule.UAFragSchedule;

import org.junit.Test;

public class ScheduleTest extends AppTestBase {

    private static View view(Template t, int id) {
        return current(t).getView().findViewById(id);
    }

    private static void next(Template t) {
        view(t, R.id.next_text).performClick();
        settle(300);
    }

    private static Spinner locations(Template t) {
        return (Spinner) view(t, R.id.loc_selector).findViewById(R.id.spinner);
    }

    @Test
    public void bookingStepsFromBranchToEmailForm() throws Exception {
        final Template t = startDemo();
        openUnit(t, "Appointment");
        assertTrue(current(t) instanceof UAFragSchedule);
        Spinner branches = locations(t);
        assertEquals(2, branches.getAdapter().getCount());
        assertEquals(UAModel.getInstance(t).getColorSchemeModel().getElemenInactFGColour(),
                ((TextView) branches.getAdapter().getView(0, null, branches)).getCurrentTextColor());
        for (int i = 0; i < 2; i++) {
            if ("Volvo Niham Arnhem".equals(branches.getAdapter().getItem(i))) {
                branches.setSelection(i);
            }
        }
        next(t);

        // this month's availability from the server: Arnhem is closed at the weekend
        final GridView grid = (GridView) view(t, R.id.calendar_grid);
        waitFor("the month", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null;
            }
        });
        Calendar now = Calendar.getInstance();
        assertEquals(new DateFormatSymbols().getMonths()[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR),
                ((TextView) view(t, R.id.mont_year_text)).getText().toString());
        View chosen = null;
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            View day = grid.getAdapter().getView(p, null, grid);
            if (p % 7 >= 5) {
                assertFalse(day.hasOnClickListeners());
            } else if (chosen == null && day.hasOnClickListeners()) {
                chosen = day;
            }
        }
        chosen.performClick();
        int day = Integer.parseInt(((TextView) chosen.findViewById(R.id.calendar_day_num)).getText().toString());
        next(t);

        LinearLayout types = (LinearLayout) view(t, R.id.option_list_container);
        assertEquals(2, types.getChildCount());
        types.getChildAt(0).performClick();
        next(t);

        LinearLayout options = (LinearLayout) view(t, R.id.option_list_container);
        assertEquals(3, options.getChildCount());
        options.getChildAt(0).performClick();
        options.getChildAt(2).performClick();
        options.getChildAt(2).performClick();
        next(t);

        view(t, R.id.cost_yes).performClick();
        next(t);

        // the email form has the choices of every step
        assertTrue(current(t) instanceof ScheduleEmailFragment);
        assertEquals(4, ((Spinner) view(t, R.id.schedule_title_spinner)).getAdapter().getCount());
        ScheduleEmailModel email = current(t).getArguments().getParcelable("schedule_email");
        assertEquals("Volvo Niham Arnhem", email.getLocationName());
        assertEquals(day, email.getSelectedDay());
        assertEquals("Maintenance", email.getSelectedType());
        Field optionsList = ScheduleEmailModel.class.getDeclaredField("optionsList");
        optionsList.setAccessible(true);
        assertEquals(Arrays.asList("Oil change"), optionsList.get(email));

        view(t, R.id.send_text).performClick();
        settle(300);
        assertTrue(current(t) instanceof ScheduleLocationSelectFragment);
        assertEquals(2, locations(t).getAdapter().getCount());
    }

    private static List<ScheduleDayModel> january(ModBranchLocation branch) {
        final List<ScheduleDayModel> days = new ArrayList<ScheduleDayModel>();
        branch.getSessionCalendar().set(2027, Calendar.JANUARY, 1);
        branch.getDailyAvailavbilityByMonth(new Handler(new Handler.Callback() {
            @SuppressWarnings("unchecked")
            public boolean handleMessage(Message msg) {
                days.addAll((List<ScheduleDayModel>) msg.obj);
                return false;
            }
        }));
        waitFor("January", new Callable<Boolean>() {
            public Boolean call() {
                return !days.isEmpty();
            }
        });
        return days;
    }

    @Test
    public void branchKeepsItsEmailAndFetchesJanuaryOfEachBranch() {
        startDemo();
        ModBranchLocation arnhem = ScheduleModel.getBranchLocation("Volvo Niham Arnhem");
        assertEquals("arnhem@example.com", arnhem.getEmail());

        // the grid starts on Monday 28 December; 5 January is fully booked, 6 January in part
        List<ScheduleDayModel> days = january(arnhem);
        assertEquals(28, days.get(0).getDayValue());
        assertEquals(-1, days.get(0).getAvailavility());
        assertEquals(2, days.get(4).getAvailavility());
        assertEquals(0, days.get(8).getAvailavility());
        assertEquals(1, days.get(9).getAvailavility());

        // Nijmegen's own January: closed on Friday the 1st, open on Saturday the 2nd
        days = january(ScheduleModel.getBranchLocation("Volvo Niham Nijmegen"));
        assertEquals(0, days.get(4).getAvailavility());
        assertEquals(2, days.get(5).getAvailavility());
    }
}
