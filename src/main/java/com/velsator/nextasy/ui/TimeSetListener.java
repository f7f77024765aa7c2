/*
 * Applies a picked time to the activity's shared start or end Time, chosen by which button opened
 * the picker, then refreshes the end date and both time labels.
 */
package com.velsator.nextasy.ui;

import android.app.TimePickerDialog;
import android.text.format.Time;
import android.view.View;
import android.widget.TimePicker;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
	final EventActivity activity;
	private View view;
	
	public TimeSetListener(EventActivity act, View view) {
		activity = act;
		this.view = view;
	}
	
    @Override
    public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
        Time startTime = activity.startTime;
        Time endTime = activity.endTime;

        long startMillis;
        long endMillis;
        if (view == activity.startTimeButton) {
            // The start time was changed.
            int hourDuration = endTime.hour - startTime.hour;
            int minuteDuration = endTime.minute - startTime.minute;

            startTime.hour = hourOfDay;
            startTime.minute = minute;
            startMillis = startTime.normalize(true);

            endTime.hour = hourOfDay + hourDuration;
            endTime.minute = minute + minuteDuration;
        } else {
            // The end time was changed.
            startMillis = startTime.toMillis(true);
            endTime.hour = hourOfDay;
            endTime.minute = minute;

            // Do not allow an event to have an end time before the start time.
            if (endTime.before(startTime)) {
                // End 01:00 on day 5 against a 22:00 start that day becomes 01:00 on day 6.
                endTime.monthDay = startTime.monthDay+1;

            }
        }
        // Shared by both branches; the start branch leaves the end fields unnormalized until here.
        endMillis = endTime.normalize(true);

        activity.setDateText(activity.endDateButton, endMillis);
        activity.setTimeText(activity.startTimeButton, startMillis);
        activity.setTimeText(activity.endTimeButton, endMillis);
    }

}
