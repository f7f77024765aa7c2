/*
 * Applies a picked date to the activity's shared start or end Time, chosen by which button opened
 * the picker, then refreshes both date labels and the end time label.
 */
package com.velsator.nextasy.ui;

import android.app.DatePickerDialog;
import android.text.format.Time;
import android.view.View;
import android.widget.DatePicker;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
	final EventActivity activity;
	View view;

	public DateSetListener(EventActivity act, View view) {
		activity = act;
		this.view = view;
	}
	
    @Override
    public void onDateSet(DatePicker picker, int year, int month, int monthDay) {
        Time startTime = activity.startTime;
        Time endTime = activity.endTime;

        long startMillis;
        long endMillis;
        if (view == activity.startDateButton) {
            // The start date was changed.
            int yearDuration = endTime.year - startTime.year;
            int monthDuration = endTime.month - startTime.month;
            int monthDayDuration = endTime.monthDay - startTime.monthDay;

            startTime.year = year;
            startTime.month = month;
            startTime.monthDay = monthDay;
            startMillis = startTime.normalize(true);

            endTime.year = year + yearDuration;
            endTime.month = month + monthDuration;
            endTime.monthDay = monthDay + monthDayDuration;
            endMillis = endTime.normalize(true);
        } else {
            // The end date was changed.
            startMillis = startTime.toMillis(true);
            endTime.year = year;
            endTime.month = month;
            endTime.monthDay = monthDay;
            endMillis = endTime.normalize(true);

            // Do not allow an event to have an end time before the start time.
            if (endTime.before(startTime)) {
                endTime.set(startTime);
                endMillis = startMillis;
            }
        }

        activity.setDateText(activity.startDateButton, startMillis);
        activity.setDateText(activity.endDateButton, endMillis);
        activity.setTimeText(activity.endTimeButton, endMillis);
    }

	
}
