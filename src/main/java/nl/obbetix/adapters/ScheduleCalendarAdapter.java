/*
 * Grid adapter for a month of schedule days. The constructor turns each day model into a DayItem
 * whose color and selectability follow from its availability code. getView draws the day number,
 * sets up clicks and marks the selected day. The selection state lives in selectedDay and
 * selectedView, which the click listener and the binding code both update. A pick is forwarded to
 * the parent fragment as the day number. The preselected day passed in is applied the first time a
 * matching valid day is drawn.
 */
package nl.obbetix.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nl.obbetix.units.schedule.ScheduleCalendarFragment;
import nl.obbetix.units.schedule.ScheduleDayModel;
import nl.obbetix.volvoniham.R;

public class ScheduleCalendarAdapter extends BaseAdapter {

	Context context;

	ArrayList<DayItem> dayItems;

	ScheduleCalendarFragment parentFragment;

	/**
	 * Day number to preselect; getView compares it with each valid day's text.
	 */
	int selection;

	/**
	 * The currently selected item and the container it was last drawn in; both getView and the
	 * click listener update these.
	 */
	DayItem selectedDay;
	View selectedView;


	public ScheduleCalendarAdapter(ScheduleCalendarFragment parentFragment, ArrayList<ScheduleDayModel> _days, int _selection) {

		// The fragment must be attached here, because its activity supplies the colors now and the
		// inflater in getView.
		this.context = parentFragment.getActivity();
		this.parentFragment = parentFragment;
		this.selection = _selection;

		int blackColor = context.getResources().getColor(R.color.black);
		int yellowColor = context.getResources().getColor(R.color.orange_yellow);
		int redColor = context.getResources().getColor(R.color.dark_red);
		int inactColor = context.getResources().getColor(R.color.dark_grey);
		int safeColor = context.getResources().getColor(R.color.dark_green);

		dayItems = new ArrayList<DayItem>();

		// Week day headers (none are shown)
		for (String day : new String[]{}) {
			DayItem dayItem = new DayItem(false, day, blackColor);
			dayItem.isValid = false;
			dayItems.add(dayItem);
		}

		for (ScheduleDayModel day : _days) {

			// Availability -1 gives grey and 0 gives red, both not selectable; 1 gives yellow and
			// 2 gives green, both selectable. Any other code adds no item, so later days shift one
			// cell earlier.
			if (day.getAvailavility() == -1) {
				DayItem dayItem = new DayItem(false, "" + day.getDayValue(), inactColor);
				dayItem.isValid = false;
				dayItems.add(dayItem);
			}

			if (day.getAvailavility() == 2) {
				DayItem dayItem = new DayItem(false, "" + day.getDayValue(), safeColor);
				dayItem.isValid = true;
				dayItems.add(dayItem);
			}

			if (day.getAvailavility() == 1) {
				DayItem dayItem = new DayItem(false, "" + day.getDayValue(), yellowColor);
				dayItem.isValid = true;
				dayItems.add(dayItem);
			}

			if (day.getAvailavility() == 0) {
				DayItem dayItem = new DayItem(false, "" + day.getDayValue(), redColor);
				dayItem.isValid = false;
				dayItems.add(dayItem);
			}
		}

	}


	@Override
	public int getCount() {
		return dayItems.size();
	}


	@Override
	public Object getItem(int position) {
		return null;
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int index, View view, ViewGroup parent) {

		if (view == null) {
			// There is no holder, so the children are looked up again on every bind.
			view = ((Activity) context).getLayoutInflater().inflate(R.layout.schedule_calendar_day, parent, false);
		}

		TextView dayText = (TextView) view.findViewById(R.id.calendar_day_num);

		final DayItem dayItem = dayItems.get(index);
		dayText.setText(dayItem.text);
		dayText.setTextColor(dayItem.color);


		final View container = view.findViewById(R.id.calendar_day_container);

		if (dayItem.isValid) {
			// Only valid days get a click listener; a recycled view loses the one of an earlier valid day.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Clears the earlier pick's flag and background before marking the new one, so
					// only one item keeps the selected flag.
					if (selectedDay != null && selectedView != null) {
						selectedDay.isSelected = false;
						selectedView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					}

					dayItem.isSelected = true;
					selectedDay = dayItem;
					selectedView = container;

					container.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.round_circle_border));

					// The item text holds the day number as digits, so text "17" passes 17.
					parentFragment.setSelectedDay(Integer.valueOf(dayItem.text));

				}
			});
		} else {
			view.setOnClickListener(null);
		}

		// The preselected day is marked until the user picks a day. The selected day is marked each
		// time its view is drawn, which also sets selectedView to the current container; a recycled
		// view of another day loses the mark.
		if (selectedDay == null && dayItem.text.equals(String.valueOf(selection)) && dayItem.isValid) {
			dayItem.isSelected = true;

			selectedDay = dayItem;
		}
		if (dayItem.isSelected) {
			selectedView = container;

			container.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.round_circle_border));
		} else {
			container.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		}

		return view;
	}


	/**
	 * One calendar cell: its label, its color, whether it may be picked and whether it is the
	 * current pick.
	 */
	class DayItem {

		private boolean isValid;
		private boolean isSelected;
		private String text;
		int color;

		private DayItem(boolean validity, String text, int color) {
			this.isValid = validity;
			this.text = text;
			this.color = color;
		}

	}
}
