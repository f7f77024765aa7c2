/*
 * Positive button of the back-press dialog: it dismisses the dialog and finishes the landing URL
 * activity without setting a result.
 */
package com.velsator.nextasy.ui;

import android.content.DialogInterface;

class BackExitListener implements DialogInterface.OnClickListener {
    final CustomLandingUrlActivity activity;

    BackExitListener(CustomLandingUrlActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.finish();
    }
}
