/*
 * Closes the map activity when the view it is attached to is clicked.
 */
package com.velsator.nextasy.ui;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final MapActivity activity;
	
	CloseClickListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.finish();
	}	
}
