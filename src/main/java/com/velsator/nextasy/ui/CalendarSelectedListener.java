/*
 * Copies the id of the calendar chosen in the activity's calendar spinner into calendarId, which
 * saveEvent writes as the new event's calendar; the id string is parsed as an int.
 */
package com.velsator.nextasy.ui;

import android.view.View;
import android.widget.AdapterView;

import com.velsator.nextasy.http.CalendarInfo;

class CalendarSelectedListener implements AdapterView.OnItemSelectedListener {
	final EventActivity activity;
	
	CalendarSelectedListener(EventActivity act) {
		activity = act;
	}
	
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		CalendarInfo selectedCalendar = (CalendarInfo) activity.calendarSpinner.getSelectedItem();
		activity.calendarId = Integer.parseInt(selectedCalendar.getId());
	}

	@Override
	public void onNothingSelected(AdapterView parent) {}
}
