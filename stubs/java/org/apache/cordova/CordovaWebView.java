// Stand-in for the hybrid web-view framework's CordovaWebView: the page's web view, holding the plugins and the answers for the page.
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class CordovaWebView extends WebView {

    /** The plugins of this web view. */
    public PluginManager pluginManager;

    private JSONArray messages = new JSONArray();

    public CordovaWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    /** Loading a new page resets the plugins; a javascript: url runs in the current page. */
    void reset(String url) {
        if (pluginManager != null && (url == null || !url.startsWith("javascript:"))) {
            pluginManager.onReset();
        }
    }

    @Override
    public void loadUrl(String url) {
        reset(url);
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        reset(url);
        super.loadUrl(url, additionalHttpHeaders);
    }

    /** Queues a plugin's answer for the page. */
    synchronized void sendPluginResult(PluginResult result, String callbackId) {
        try {
            JSONObject message = new JSONObject();
            message.put("callbackId", callbackId);
            message.put("status", result.status.name());
            message.put("message", result.message == null ? JSONObject.NULL : result.message);
            message.put("keepCallback", result.keepCallback);
            messages.put(message);
        } catch (Exception e) {
            LOG.e("CordovaWebView", "Cannot queue the answer for " + callbackId, e);
        }
    }

    synchronized String takeMessages() {
        String text = messages.toString();
        messages = new JSONArray();
        return text;
    }
}
