/*
 * Negative button of the empty-URL dialog: it only dismisses the dialog, leaving the user on the
 * landing URL screen to edit.
 */
package com.velsator.nextasy.ui;

import android.content.DialogInterface;

class EmptyUrlCancelListener implements DialogInterface.OnClickListener {
    final CustomLandingUrlActivity activity;

    EmptyUrlCancelListener(CustomLandingUrlActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
