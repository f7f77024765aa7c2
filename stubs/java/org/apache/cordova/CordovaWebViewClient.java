// Stand-in for the hybrid web-view framework's CordovaWebViewClient: tells the activity when a page has finished loading.
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {

    private final CordovaActivity activity;

    public CordovaWebViewClient(CordovaActivity activity, CordovaWebView view) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.onMessage("onPageFinished", url);
    }
}
