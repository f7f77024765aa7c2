/*
 * Turns a double tap on the in-app browser into a call to its handleDoubleTap, unless the
 * browser's doubleTapDisabled or doubleTapSuspended flag is set, and reports whether the tap was
 * consumed.
 */
package com.velsator.nextasy.plugins;

import android.view.GestureDetector;
import android.view.MotionEvent;

class InAppBrowserGestureListener extends GestureDetector.SimpleOnGestureListener {

    final NextasyInAppBrowser browser;

    InAppBrowserGestureListener(NextasyInAppBrowser browser) {
        this.browser = browser;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        boolean doubleTapped = false;

        if (!this.browser.doubleTapDisabled && !this.browser.doubleTapSuspended) {
            this.browser.handleDoubleTap();
            doubleTapped = true;
        }

        return doubleTapped;
    }
}
