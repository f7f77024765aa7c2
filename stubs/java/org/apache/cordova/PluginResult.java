// Stand-in for the hybrid web-view framework's PluginResult: one answer of a plugin to the page.
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {

    /**
     * The framework's enum also has NO_RESULT, JSON_EXCEPTION.
     */
    public enum Status { OK, INVALID_ACTION, ERROR }

    final Status status;
    final Object message;
    boolean keepCallback = false;

    private PluginResult(Status status, Object message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status) {
        this(status, (Object) null);
    }

    public PluginResult(Status status, String message) {
        this(status, (Object) message);
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, (Object) message);
    }

    /** Keeps the page's callback for further answers. */
    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }
}
