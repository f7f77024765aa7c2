/*
 * Lets the user edit a landing URL, prefilled from the CUSTOM_LANDING_URL intent extra, and
 * returns it to the caller with RESULT_OK under the same extra key. The Go button trims the text,
 * and an empty result must first be confirmed in a dialog whose listeners call back into
 * finishWithUrl. Pressing back asks before leaving, and leaving that way sets no result.
 */
package com.velsator.nextasy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velsator.nextasy.http.ResourceLookup;

import org.apache.cordova.LOG;

/**
 * Activity for setting custom landing URL
 */
public class CustomLandingUrlActivity extends Activity {
    public static String logTag = "CustomLandingUrlActivity";
    private EditText urlEdit = null;

    /**
     * Shared exit path for onGo and EmptyUrlConfirmListener; the result is set before finish() so
     * the caller receives it.
     */
    final void finishWithUrl(String url) {
        final Intent intent = new Intent();
        intent.putExtra("CUSTOM_LANDING_URL", url);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
         // super.onBackPressed is not called, so back only closes the screen through the dialog's
         // positive button.
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage(getString(ResourceLookup.getResourceId(this, "set_custom_landingurl_back_alert_message", "string")));
         builder.setTitle("");
         // Not cancelable, so the dialog can be closed only through one of its two buttons.
         builder.setCancelable(false);
         builder.setPositiveButton(getString(ResourceLookup.getResourceId(this, "ok", "string")), new BackExitListener(this));
         builder.setNegativeButton(getString(ResourceLookup.getResourceId(this, "cancel", "string")), new BackStayListener(this));
         AlertDialog alert = builder.create();
         alert.show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(this, "landing_url", "layout"));

        LOG.d(logTag, "CustomLandingUrlActivity onCreate");

        urlEdit = (EditText) findViewById(ResourceLookup.getResourceId(this, "customLandingUrlEdit", "id"));
        String previousUrl = getIntent().getStringExtra("CUSTOM_LANDING_URL");

        // Without the extra, the field keeps whatever text the layout gives it.
        if (previousUrl != null) {
            LOG.d(logTag, "Received previously set customLandingUrl: " + previousUrl);
            urlEdit.setText(previousUrl);
        }
    }

    /**
     * Go button pressed
     *
     * @param view The view of the button
     */
    public void onGo(View view) {
        // Trimming makes input of only spaces count as empty; for example "   " gives length 0 and
        // opens the confirmation dialog.
        final String url = urlEdit.getText().toString().trim();

        if (url.length() == 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(ResourceLookup.getResourceId(this, "set_custom_landingurl_empty_alert_message", "string")));
            builder.setTitle("");
            builder.setCancelable(false);
            // Confirming passes the empty string on as the landing URL; cancel keeps the screen
            // open for editing.
            builder.setPositiveButton(getString(ResourceLookup.getResourceId(this, "ok", "string")),
                    new EmptyUrlConfirmListener(this, url));
            builder.setNegativeButton(getString(ResourceLookup.getResourceId(this, "cancel", "string")),
                    new EmptyUrlCancelListener(this));
            final AlertDialog alert = builder.create();
            alert.show();

        } else {
            finishWithUrl(url);
        }
    }
}
