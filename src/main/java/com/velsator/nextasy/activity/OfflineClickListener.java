/*
 * Offline-dialog button that closes the dialog and loads the configured offline page through
 * loadLandingUrl, skipping registration and authentication.
 */
package com.velsator.nextasy.activity;

import android.content.DialogInterface;

class OfflineClickListener implements DialogInterface.OnClickListener {
	
	final MainActivity activity;
	private final String url;

	OfflineClickListener(MainActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		activity.loadLandingUrl(url);
	}
}
