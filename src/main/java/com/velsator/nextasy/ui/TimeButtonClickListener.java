/*
 * Opens a time picker seeded from the given Time's hour and minute, following the device's 12 or
 * 24 hour setting; the clicked view is passed on so TimeSetListener knows which time changed.
 */
package com.velsator.nextasy.ui;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;

class TimeButtonClickListener implements View.OnClickListener {
	final EventActivity activity;
	private Time time;
	
	public TimeButtonClickListener(EventActivity act, Time time) {
		activity = act;
		this.time = time;
	}
	
	@Override
	public void onClick(View v) {
		new TimePickerDialog(activity, new TimeSetListener(activity, v),
                time.hour, time.minute, DateFormat.is24HourFormat(activity)).show();
	}
}
