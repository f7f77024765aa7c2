/*
 * Positive button of the empty-URL dialog: after dismissing, it returns the stored URL, the
 * trimmed empty text, through the activity's finishWithUrl with RESULT_OK.
 */
package com.velsator.nextasy.ui;

import android.content.DialogInterface;

class EmptyUrlConfirmListener implements DialogInterface.OnClickListener {
    final CustomLandingUrlActivity activity;
    private final String url;

    EmptyUrlConfirmListener(CustomLandingUrlActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.finishWithUrl(this.url);
    }
}
