/*
 * Shows or hides the time buttons as the all-day box changes, and moves an end at exactly 00:00 by
 * one day so the shown end date matches the mode.
 */
package com.velsator.nextasy.ui;

import android.view.View;
import android.widget.CompoundButton;

class AllDayCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final EventActivity activity;
	
	AllDayCheckedListener(EventActivity act) {
		activity = act;
	}
	
	@Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        if (isChecked) {
            // An end at midnight belongs to the previous day, so move the
            // end back one day, but never before the start.
        	if ((activity.endTime.hour == 0) && (activity.endTime.minute == 0)) {
        		// normalize carries the decrement across the start of a month. Start day 5 10:00
        		// with end day 6 00:00 gives end day 5 00:00, which is before the start, so the
        		// end becomes day 5 10:00.
        		activity.endTime.monthDay--;
                long endTimeMillis = activity.endTime.normalize(true);

                if (activity.endTime.before(activity.startTime)) {
                	activity.endTime.set(activity.startTime);
                    endTimeMillis = activity.endTime.normalize(true);
                }
                activity.setDateText(activity.endDateButton, endTimeMillis);
                activity.setTimeText(activity.endTimeButton, endTimeMillis);
            }

        	activity.startTimeButton.setVisibility(View.GONE);
        	activity.endTimeButton.setVisibility(View.GONE);
        } else {
            // An end at midnight gets its day back.
        	if ((activity.endTime.hour == 0) && (activity.endTime.minute == 0)) {
        		// Any end at 00:00 moves forward here, including one that was already at midnight
        		// before the box was checked.
        		activity.endTime.monthDay++;
                long endTimeMillis = activity.endTime.normalize(true);
                activity.setDateText(activity.endDateButton, endTimeMillis);
                activity.setTimeText(activity.endTimeButton, endTimeMillis);
            }
        	activity.startTimeButton.setVisibility(View.VISIBLE);
        	activity.endTimeButton.setVisibility(View.VISIBLE);
        }
    }
}
