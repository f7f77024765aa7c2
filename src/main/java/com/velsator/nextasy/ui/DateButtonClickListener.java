/*
 * Opens a date picker seeded from the given Time, whose fields are read at click time so earlier
 * edits show; the clicked view tells DateSetListener which date changed.
 */
package com.velsator.nextasy.ui;

import android.app.DatePickerDialog;
import android.text.format.Time;
import android.view.View;

class DateButtonClickListener implements View.OnClickListener {
	final EventActivity activity;
	private Time time;
	
	public DateButtonClickListener(EventActivity act, Time time) {
		activity = act;
		this.time = time;
	}
	
	@Override
	public void onClick(View v) {
		new DatePickerDialog(activity, new DateSetListener(activity, v), time.year, time.month,
                time.monthDay).show();
	}
}
