// Stand-in for the hybrid web-view framework's CordovaChromeClient: the web view's default chrome client.
package org.apache.cordova;

import android.webkit.WebChromeClient;

public class CordovaChromeClient extends WebChromeClient {

    /**
     * Arguments ignored, unlike the framework's.
     */
    public CordovaChromeClient(CordovaActivity activity, CordovaWebView view) {
    }
}
