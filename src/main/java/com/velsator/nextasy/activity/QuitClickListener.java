/*
 * Offline-dialog Quit button: closes the dialog, then ends the activity through endActivity.
 */
package com.velsator.nextasy.activity;

import android.content.DialogInterface;

class QuitClickListener implements DialogInterface.OnClickListener {
	
	final MainActivity activity;

	QuitClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		activity.endActivity();
	}
}
