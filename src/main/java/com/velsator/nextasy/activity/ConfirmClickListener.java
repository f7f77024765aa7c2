package com.velsator.nextasy.activity;

import android.content.DialogInterface;

/**
 * Handles both buttons of a confirm dialog; the flag picks registering the device or
 * authenticating again.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {

    private final boolean positive;
    final MainActivity owner;

    ConfirmClickListener(MainActivity owner, boolean positive) {
        this.owner = owner;
        this.positive = positive;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Dismissed before the owner is called, so the owner may open another dialog.
        dialog.dismiss();

        if (positive) {
            this.owner.registerDevice();
        } else {
            this.owner.authenticate();
        }
    }
}
