/*
 * Dismisses the dialog it is attached to when any of that dialog's buttons is clicked, whatever
 * the button.
 */
package com.velsator.nextasy.ui;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final MapActivity activity;
	
	DismissClickListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
