// Stand-in for the framework build's NextasyCordovaWebView: a CordovaWebView that can show given HTML.
package org.apache.cordova;

import android.content.Context;

public class NextasyCordovaWebView extends CordovaWebView {

    public NextasyCordovaWebView(Context context) {
        super(context);
    }

    /** Shows the HTML under the base URL, as a new page. */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        reset(baseUrl);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
