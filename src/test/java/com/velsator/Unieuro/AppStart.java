/*
 * Launches the app's activity twice in one Robolectric run against the BackendServer that
 * Host.ready starts. Under a heading for each launch it prints what the user would meet: the
 * splash resource, the backend exchanges made during that launch, and the landing URL with its
 * headers or the local page's base URL and text. It then prints whether the splash goes once the
 * page has finished, and the message of any dialog still showing. The first activity goes through
 * pause, stop and destroy before the second launch, so the second start follows a completed first
 * one.
 */
package com.velsator.Unieuro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.BackendServer;

/**
 * The start command: launches the app twice against the backend stand-in on this machine and prints what
 * the user would see. Not part of the default test run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Server, permissions and Wi-Fi are set up before any launch; the finally block stops the
        // server even when a launch throws.
        BackendServer backend = Host.ready();
        try {

            // The first controller is fully torn down, so the second activity is the only one
            // alive.
            launch("First start", backend).pause().stop().destroy();
            launch("Second start", backend);
        } finally {
            backend.stop();
        }
    }

    private static ActivityController<Unieuro> launch(String title, BackendServer backend) throws Exception {
        System.out.println("== " + title);
        // exchanges grows across both launches; remembering its size lets the printout show only
        // this launch's exchanges, e.g. after 1 earlier exchange, subList(1, size) skips it.
        int seen = backend.exchanges.size();
        ActivityController<Unieuro> controller = Host.launch();
        Unieuro activity = controller.get();
        ShadowWebView webView = shadowOf(activity.appView);
        // splashDialog may be null, so it is checked before isShowing.
        if (activity.splashDialog != null && activity.splashDialog.isShowing()) {
            System.out.println("Splash shown: " + activity.getResources().getResourceName(activity.splashscreen));
        }
        for (String exchange : backend.exchanges.subList(seen, backend.exchanges.size())) {
            System.out.println("Backend: " + exchange);
        }
        // A loaded URL is reported first; loadDataWithBaseURL is the other way a landing page can
        // be shown.
        if (webView.getLastLoadedUrl() != null) {
            System.out.println("Landing URL loaded: " + webView.getLastLoadedUrl()
                    + " with headers " + webView.getLastAdditionalHttpHeaders());
        } else if (webView.getLastLoadDataWithBaseURL() != null) {
            System.out.println("Landing page shown under " + webView.getLastLoadDataWithBaseURL().baseUrl + ":\n"
                    + webView.getLastLoadDataWithBaseURL().data);
        }
        // Robolectric's web view never finishes a load by itself, so the client is told here, and
        // only after that is the splash state printed.
        Host.pageFinished(activity.appView);
        System.out.println(activity.splashDialog == null ? "Splash gone" : "Splash still shown");

        // The latest alert dialog may be left from an earlier launch, so it is printed only while
        // it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        return controller;
    }
}
