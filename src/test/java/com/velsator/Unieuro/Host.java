package com.velsator.Unieuro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PageBridge;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

/**
 * What the device and the install give the app under Robolectric: the manifest's permissions, a network
 * with its type name, the backend stand-in at the Host that config.xml names, and time for background work.
 */
public class Host {

    public static final int BACKEND_PORT = 18089;

    /** Grants every permission the manifest asks for, as an install would. */
    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the permissions the manifest requests are granted.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Connects the device to a network of the type (e.g. TYPE_WIFI, "WIFI"), or to none when typeName is null. */
    public static void network(int type, String typeName) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (typeName != null) {
            // Connected and available, with subtype 0.
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            // getTypeName reads mTypeName, which is set directly here.
            ReflectionHelpers.setField(info, "mTypeName", typeName);
        }
        // A null info leaves the device with no active network.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The device ready for a start: the backend stand-in serving, the app installed, a Wi-Fi network. */
    public static BackendServer ready() throws Exception {
        BackendServer backend = backend();
        install();
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        return backend;
    }

    public static BackendServer backend() throws IOException {
        // The path is relative to the working directory, and mkdirs leaves an existing directory
        // as it is.
        File files = new File("target/backend-files");
        files.mkdirs();
        return BackendServer.start(BACKEND_PORT, files);
    }

    /** Launches the app as its user does and runs it until its start-up is over. */
    public static ActivityController<Unieuro> launch() throws Exception {
        // setup takes the activity through create, start, resume and being visible before the wait
        // below.
        ActivityController<Unieuro> controller = Robolectric.buildActivity(Unieuro.class).setup();
        ShadowWebView webView = shadowOf(controller.get().appView);
        // Start-up ends with a loaded URL, loaded data or an alert. The result is not checked, so
        // after a timeout the controller is returned anyway.
        idleUntil(() -> webView.getLastLoadedUrl() != null || webView.getLastLoadDataWithBaseURL() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return controller;
    }

    /** The page's call of a plugin through the bridge; gives the answers that came back to the page so far. */
    public static JSONArray exec(CordovaActivity activity, String service, String action, String callbackId,
            String arguments) throws Exception {
        // cordovaNative is the name under which the bridge is attached to the web view.
        PageBridge bridge = (PageBridge) shadowOf(activity.appView).getJavascriptInterface("cordovaNative");
        // The reply must be the text of a JSON array, or JSONException is thrown.
        return new JSONArray(bridge.exec(service, action, callbackId, arguments));
    }

    /** The answers that came back to the page since it last asked. */
    public static JSONArray answers(CordovaActivity activity) throws Exception {
        PageBridge bridge = (PageBridge) shadowOf(activity.appView).getJavascriptInterface("cordovaNative");
        return new JSONArray(bridge.retrieveJsMessages());
    }

    /** The host's part of a page load: the web view's client hears that the last page has finished loading. */
    public static void pageFinished(WebView webView) {
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        // For a page loaded with loadDataWithBaseURL, its base URL is reported as the finished
        // URL.
        if (url == null && shadow.getLastLoadDataWithBaseURL() != null) {
            url = shadow.getLastLoadDataWithBaseURL().baseUrl;
        }
        shadow.getWebViewClient().onPageFinished(webView, url);
        // Runs the main-thread work the client posted while handling the finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, giving background threads up to ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with a 50 ms sleep give about ten seconds, not counting the time spent
        // idling.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked right after idling, so work the looper just ran counts before any sleep.
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        // Reached only after every round failed; callers decide whether that matters.
        return false;
    }
}
