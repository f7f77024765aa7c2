// Stand-in for the hybrid web-view framework's CallbackContext: answers one call of the page.
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {

    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished = false;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    /** Sends the result to the page; after a result that does not keep the callback, later ones are dropped. */
    public void sendPluginResult(PluginResult result) {
        synchronized (this) {
            if (finished) {
                LOG.w("CallbackContext", "Callback " + callbackId + " already answered");
                return;
            }
            finished = !result.keepCallback;
        }
        webView.sendPluginResult(result, callbackId);
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
