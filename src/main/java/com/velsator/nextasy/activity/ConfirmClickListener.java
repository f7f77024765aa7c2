package com.velsator.nextasy.activity;

import android.content.DialogInterface;

/**
 * Handles the retry button of the error dialog; the flag picks registering the device or
 * authenticating again.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {

    private final boolean register;
    final MainActivity owner;

    ConfirmClickListener(MainActivity owner, boolean register) {
        this.owner = owner;
        this.register = register;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Dismissed before the owner is called, so the owner may open another dialog.
        dialog.dismiss();

        if (register) {
            this.owner.registerDevice();
        } else {
            this.owner.authenticate();
        }
    }
}
