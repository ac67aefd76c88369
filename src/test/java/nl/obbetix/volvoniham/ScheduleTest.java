/*
 * Tests the appointment unit in two ways. One test walks the booking steps from branch to
 * calendar, type, options, cost and the email form; the other asks a branch for its monthly
 * availability directly. Helpers find views in the current fragment, press its next button, and
 * pick Arnhem and reach its calendar, waiting until the month's adapter is set.
 * HexonScheduleApi.availabilityFails is static, so it is reset in finally.
 */
package nl.obbetix.volvoniham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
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
import nl.obbetix.units.schedule.ScheduleTypeFragment;
import nl.obbetix.units.schedule.UAFragSchedule;

import nl.obbetix.stub.HexonScheduleApi;

import org.junit.Test;

public class ScheduleTest extends AppTestBase {

    /**
     * Looks up ids inside the fragment current returns, so an id used by several steps resolves to
     * the step on screen.
     */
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

    /** Picks Arnhem on the first step and goes on to its calendar; returns the calendar's grid. */
    private static GridView arnhemCalendar(Template t) {
        Spinner branches = locations(t);
        // Exactly two branches are listed, and the row at position 0 is drawn in the scheme's
        // inactive foreground colour.
        assertEquals(2, branches.getAdapter().getCount());
        assertEquals(UAModel.getInstance(t).getColorSchemeModel().getElemenInactFGColour(),
                ((TextView) branches.getAdapter().getView(0, null, branches)).getCurrentTextColor());
        // Selects by name, so the result does not depend on the order the branches arrive in.
        for (int i = 0; i < 2; i++) {
            if ("Volvo Niham Arnhem".equals(branches.getAdapter().getItem(i))) {
                branches.setSelection(i);
            }
        }
        next(t);
        final GridView grid = (GridView) view(t, R.id.calendar_grid);
        waitFor("the month", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null;
            }
        });
        return grid;
    }

    private static boolean marked(GridView grid, int position) {
        // A selected day has a GradientDrawable background, so marked reads selection from the
        // background's type.
        return grid.getAdapter().getView(position, null, grid).getBackground() instanceof GradientDrawable;
    }

    @Test
    public void bookingStepsFromBranchToEmailForm() throws Exception {
        final Template t = startDemo();
        openUnit(t, "Appointment");
        assertTrue(current(t) instanceof UAFragSchedule);

        // this month's availability from the server: Arnhem is closed at the weekend
        GridView grid = arnhemCalendar(t);
        Calendar now = Calendar.getInstance();
        assertEquals(new DateFormatSymbols().getMonths()[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR),
                ((TextView) view(t, R.id.mont_year_text)).getText().toString());

        // two months on at once: the grid has the second month's days alone
        view(t, R.id.schedule_cal_up).performClick();
        view(t, R.id.schedule_cal_up).performClick();
        settle(1000);
        // The two up presses move two months forward; after the settle the grid holds 42 cells,
        // six weeks of seven.
        assertEquals(42, grid.getAdapter().getCount());
        List<Integer> open = new ArrayList<Integer>();
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            View day = grid.getAdapter().getView(p, null, grid);
            // Columns 5 and 6 (p % 7 of 5 or 6) are the weekend in a grid that starts on Monday;
            // they must take no click. Weekday cells that do take a click are collected as open
            // days.
            if (p % 7 >= 5) {
                assertFalse(day.hasOnClickListeners());
            } else if (day.hasOnClickListeners()) {
                open.add(p);
            }
        }
        // The first open day is picked; the later open.get(1) needs at least two open days in that
        // month.
        View chosen = grid.getAdapter().getView(open.get(0), null, grid);
        chosen.performClick();
        // its view drawn again for a weekend day takes no click and has no mark
        View weekend = grid.getAdapter().getView(5, chosen, grid);
        assertFalse(weekend.hasOnClickListeners());
        assertFalse(weekend.getBackground() instanceof GradientDrawable);
        next(t);

        // back on the calendar the chosen day is marked, until another day is picked
        t.getSupportFragmentManager().popBackStackImmediate();
        settle(300);
        grid = (GridView) view(t, R.id.calendar_grid);
        assertTrue(marked(grid, open.get(0)));
        chosen = grid.getAdapter().getView(open.get(1), null, grid);
        chosen.performClick();
        assertFalse(marked(grid, open.get(0)));
        // The day number is read from the cell's text so it can be matched against the email model
        // later.
        int day = Integer.parseInt(((TextView) chosen.findViewById(R.id.calendar_day_num)).getText().toString());
        next(t);

        // no type tapped: next stays on the types
        LinearLayout types = (LinearLayout) view(t, R.id.option_list_container);
        assertEquals(2, types.getChildCount());
        // Pressing next with no type chosen leaves the types step current.
        next(t);
        assertTrue(current(t) instanceof ScheduleTypeFragment);
        types.getChildAt(0).performClick();
        next(t);

        LinearLayout options = (LinearLayout) view(t, R.id.option_list_container);
        assertEquals(3, options.getChildCount());
        // Option 2 is tapped twice, which toggles it off again, so only option 0 stays chosen and
        // the model's options list ends up as just oil.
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
        assertEquals("maintenance", email.getSelectedType());
        // The options list is read by reflection from its declared field.
        Field optionsList = ScheduleEmailModel.class.getDeclaredField("optionsList");
        optionsList.setAccessible(true);
        assertEquals(Arrays.asList("oil"), optionsList.get(email));

        // Sending returns the unit to its first step, the branch selection.
        view(t, R.id.send_text).performClick();
        settle(300);
        assertTrue(current(t) instanceof ScheduleLocationSelectFragment);

        // a new booking starts with no day marked
        grid = arnhemCalendar(t);
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            assertFalse(marked(grid, p));
        }
    }

    /**
     * Sets the branch's session calendar to 1 January 2027 and asks for that month. The day list
     * arrives as the message's obj and is collected until it is not empty. The callback returns
     * false, so the handler's own handleMessage still runs.
     */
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

        // a month that could not be fetched has all its days inactive, and is fetched next time
        List<ScheduleDayModel> days;
        HexonScheduleApi.availabilityFails = true;
        try {
            days = january(arnhem);
        } finally {
            HexonScheduleApi.availabilityFails = false;
        }
        // Even a failed fetch gives 42 cells. The grid opens with 28 to 31 December, so position 4
        // is 1 January, marked -1, and position 34 is 4 + 30, that is 31 January.
        assertEquals(42, days.size());
        assertEquals(-1, days.get(4).getAvailavility());
        assertEquals(31, days.get(34).getDayValue());

        // the grid starts on Monday 28 December; 5 January is fully booked, 6 January in part
        days = january(arnhem);
        // Position 8 is 5 January and position 9 is 6 January; the December cell at position 0
        // carries -1.
        assertEquals(28, days.get(0).getDayValue());
        assertEquals(-1, days.get(0).getAvailavility());
        assertEquals(2, days.get(4).getAvailavility());
        assertEquals(0, days.get(8).getAvailavility());
        assertEquals(1, days.get(9).getAvailavility());
        // getDayObjects(5) gives 0, the same value as position 8, which is 5 January.
        assertEquals(0, arnhem.getDayObjects(5).getAvailavility());

        // Nijmegen's own January: closed on Friday the 1st, open on Saturday the 2nd
        days = january(ScheduleModel.getBranchLocation("Volvo Niham Nijmegen"));
        // Positions 4 and 5 are Friday the 1st and Saturday the 2nd.
        assertEquals(0, days.get(4).getAvailavility());
        assertEquals(2, days.get(5).getAvailavility());
    }
}
