// Stand-in for the hybrid web-view framework's CordovaActivity: hosts the web view, the splash and the plugins.
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CordovaActivity extends Activity implements CordovaInterface {

    /** The web view, null until b() has run. */
    public CordovaWebView d_3;
    /** The splash drawable. */
    public int i;
    /** The splash dialog. */
    public Dialog r;
    /** The launch page: the content src of config.xml under the local www folder. */
    public String p;

    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private CordovaPlugin activityResultCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p = "file:///android_asset/www/" + new Config(this).contentSrc;
    }

    /** Creates the web view and its clients. */
    public void b() {
        CordovaWebView webView = new CordovaWebView(this);
        a(webView, new CordovaWebViewClient(this, webView), new CordovaChromeClient(this, webView));
    }

    /** Joins the web view to its clients and plugins and shows it. */
    public void a(CordovaWebView webView, CordovaWebViewClient webViewClient, CordovaChromeClient chromeClient) {
        d_3 = webView;
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.a = new PluginManager(webView, this);
        webView.addJavascriptInterface(new PageBridge(this, webView), "cordovaNative");
        setContentView(webView);
    }

    /** Receives a message such as "onPageFinished". */
    public Object a(String id, Object data) {
        LOG.b("CordovaActivity", "onMessage(" + id + ")");
        return null;
    }

    /** Removes the splash. */
    public void d() {
        if (r != null && r.isShowing()) {
            r.dismiss();
            r = null;
        }
    }

    /** Ends the app. */
    public void l() {
        finish();
    }

    /** An integer property given to the activity with its intent. */
    public int a(String name, int defaultValue) {
        return getIntent().getIntExtra(name, defaultValue);
    }

    public Activity i() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    public ExecutorService m() {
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
        if (d_3 != null) {
            d_3.a.onPause(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (d_3 != null) {
            d_3.a.onResume(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (d_3 != null) {
            d_3.a.onDestroy();
        }
        threadPool.shutdown();
        super.onDestroy();
    }
}
