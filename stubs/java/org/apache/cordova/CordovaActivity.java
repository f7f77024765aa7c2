// Stand-in for the hybrid web-view framework's CordovaActivity: hosts the web view, the splash and the plugins.
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CordovaActivity extends Activity implements CordovaInterface {

    /** The web view, null until init() has run. */
    public CordovaWebView appView;
    /** The splash drawable. */
    public int splashscreen;
    /** The splash dialog. */
    public Dialog splashDialog;
    /** The launch page: the content src of config.xml under the local www folder. */
    public String launchUrl;

    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private CordovaPlugin activityResultCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchUrl = "file:///android_asset/www/" + new Config(this).contentSrc;
    }

    /** Creates the web view and its clients. */
    public void init() {
        CordovaWebView webView = new CordovaWebView(this);
        init(webView, new CordovaWebViewClient(this, webView), new CordovaChromeClient(this, webView));
    }

    /** Joins the web view to its clients and plugins and shows it. */
    public void init(CordovaWebView webView, CordovaWebViewClient webViewClient, CordovaChromeClient chromeClient) {
        appView = webView;
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.pluginManager = new PluginManager(webView, this);
        webView.addJavascriptInterface(new PageBridge(this, webView), "cordovaNative");
        setContentView(webView);
    }

    /** Receives a message such as "onPageFinished". */
    public Object onMessage(String id, Object data) {
        // Only logs; the framework's activity acts on ids like "exit" and "spinner".
        LOG.d("CordovaActivity", "onMessage(" + id + ")");
        return null;
    }

    /** Removes the splash. */
    public void removeSplashScreen() {
        if (splashDialog != null && splashDialog.isShowing()) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }

    /** Ends the app. */
    public void endActivity() {
        finish();
    }

    /** An integer property given to the activity with its intent. */
    public int getIntegerProperty(String name, int defaultValue) {
        return getIntent().getIntExtra(name, defaultValue);
    }

    public Activity getActivity() {
        return this;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = activityResultCallback;
        if (callback != null) {
            activityResultCallback = null;
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appView != null) {
            appView.pluginManager.onPause(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appView != null) {
            appView.pluginManager.onResume(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (appView != null) {
            appView.pluginManager.onDestroy();
        }
        threadPool.shutdown();
        super.onDestroy();
    }
}
