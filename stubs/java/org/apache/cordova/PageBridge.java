// Stand-in for the hybrid web-view framework's page-to-plugin entry, exposed to the page's script as "cordovaNative".
package org.apache.cordova;

import android.webkit.JavascriptInterface;

public class PageBridge {

    private final CordovaInterface cordova;
    private final CordovaWebView webView;

    PageBridge(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Calls the service's action on the UI thread with the JSON text of the arguments; returns the answers
     * waiting for the page (see retrieveJsMessages).
     */
    @JavascriptInterface
    public String exec(final String service, final String action, final String callbackId, final String arguments) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.pluginManager.exec(service, action, callbackId, arguments);
            }
        });
        return retrieveJsMessages();
    }

    /**
     * The answers not yet taken by the page, as a JSON array of {callbackId, status, message, keepCallback}.
     */
    @JavascriptInterface
    public String retrieveJsMessages() {
        return webView.takeMessages();
    }
}
