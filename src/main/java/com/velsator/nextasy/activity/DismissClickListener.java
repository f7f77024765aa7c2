/*
 * Dialog button handler that dismisses the dialog first and then calls endActivity on the
 * MainActivity it was built with.
 */
package com.velsator.nextasy.activity;

import android.content.DialogInterface;

/**
 * Closes the dialog and then ends the app.
 */
class DismissClickListener implements DialogInterface.OnClickListener {

    final MainActivity owner;

    DismissClickListener(MainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();

        this.owner.endActivity();
    }
}
