/*
 * Adds one reminder row to the event screen on each click, preselecting the activity's default
 * minutes and using its shared minute values and labels.
 */
package com.velsator.nextasy.ui;

import android.view.View;

class AddReminderClickListener implements View.OnClickListener {
	final EventActivity activity;
	
	AddReminderClickListener(EventActivity act) {
		activity = act;
	}
	
	@Override
	public void onClick(View view) {
		// Add a new reminder row
		activity.addReminderRow(activity, activity, activity.reminderViews, activity.reminderMinuteValues,
				activity.reminderMinuteLabels, activity.defaultReminderMinutes);
	}
}
