/*
 * Negative button of the back-press dialog: it only dismisses the dialog, so the user stays on the
 * landing URL screen.
 */
package com.velsator.nextasy.ui;

import android.content.DialogInterface;

class BackStayListener implements DialogInterface.OnClickListener {
    final CustomLandingUrlActivity activity;

    BackStayListener(CustomLandingUrlActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
