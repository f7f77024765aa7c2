/*
 * Offline-dialog Retry button: closes the dialog and re-checks connectivity, which reopens the
 * dialog if still offline, or otherwise restarts loadLanding.
 */
package com.velsator.nextasy.activity;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
	
	final MainActivity activity;

	RetryClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		if (activity.checkNetwork()) {
			activity.loadLanding();
		}
	}
}
