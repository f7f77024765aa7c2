// Stand-in for the hybrid web-view framework's CordovaInterface: what a plugin asks of the activity that hosts it.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

    Activity getActivity();

    /** Runs the plugins' background work. */
    ExecutorService getThreadPool();

    /** Starts the activity; its result goes to the plugin's onActivityResult. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
