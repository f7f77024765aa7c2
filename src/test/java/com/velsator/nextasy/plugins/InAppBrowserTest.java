/*
 * Drives the NextasyInAppBrowser plugin through Host.exec from a launched Unieuro activity under
 * Robolectric, and checks the dialog it shows. open runs the open action, takes the latest dialog
 * and finds its WebView inside the decor view. doubleTap sends synthetic touches through that
 * view. assertExit waits for the same dialog to close and checks the single answer sent to the
 * page. Every test relies on setUp having started the backend and the activity, and tearDown stops
 * both afterwards.
 */
package com.velsator.nextasy.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velsator.Unieuro.Host;
import com.velsator.Unieuro.Unieuro;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

    /**
     * Used both as the open argument and as the URL the WebView must have loaded, so the two stay
     * in step.
     */
    private static final String URL = "http://localhost:18089/offer.html";

    private BackendServer backend;
    private ActivityController<Unieuro> controller;
    private Unieuro activity;

    @Before
    public void setUp() throws Exception {
        backend = Host.ready();
                controller = Host.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The controller goes through pause, stop and destroy in that order, so the activity ends
        // through its normal lifecycle before the backend is stopped.
        controller.pause().stop().destroy();
        backend.stop();
    }

    /** open shows the page in a dialog; a double tap closes it and answers the open call with exit. */
    @Test
    public void opensAndClosesOnDoubleTap() throws Exception {
        WebView browser = open("doubletap=yes");
        assertEquals(URL, shadowOf(browser).getLastLoadedUrl());
        doubleTap(browser);
        assertExit();
    }

    /** A double tap is not handled with doubletap=no, nor while a page is loading; close closes. */
    @Test
    public void ignoresDoubleTapWhenDisabledOrLoading() throws Exception {
        WebView browser = open("doubletap=no");
        doubleTap(browser);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Zero answers proves the ignored double tap did not reply to the open callback.
        assertEquals(0, Host.answers(activity).length());
        Host.exec(activity, "NextasyInAppBrowser", "close", "close", "[]");
        assertExit();

        browser = open("doubletap=yes");
        // Calling the client's onPageStarted by hand marks a load in progress. The tap that
        // follows must be ignored until onPageFinished is called.
        shadowOf(browser).getWebViewClient().onPageStarted(browser, URL, null);
        doubleTap(browser);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(browser).getWebViewClient().onPageFinished(browser, URL);
        doubleTap(browser);
        assertExit();
    }

    private WebView open(String options) throws Exception {
        // The callback id is also "open", which assertExit later expects in the answer. The
        // arguments form a JSON array of the URL and the options string.
        Host.exec(activity, "NextasyInAppBrowser", "open", "open", "['" + URL + "','" + options + "']");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return find(dialog.getWindow().getDecorView());
    }

    private void assertExit() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The flag returned by idleUntil is asserted, so a dialog that stays open fails the test
        // instead of letting it go on.
        assertTrue(Host.idleUntil(() -> !dialog.isShowing()));
        JSONArray answers = Host.answers(activity);
        assertEquals(1, answers.length());
        assertEquals("open", answers.getJSONObject(0).getString("callbackId"));
        assertEquals("{\"type\":\"exit\"}", answers.getJSONObject(0).get("message").toString());
    }

    /**
     * Depth-first search that returns the first WebView found, or null when the tree holds none.
     * Because the instanceof check is part of the loop condition, a leaf that is not a ViewGroup
     * ends the loop at once.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Two taps 100 ms apart, as GestureDetector takes a double tap. */
    private static void doubleTap(View view) {
        for (int i = 0; i < 2; i++) {
            // Each tap uses its own down time: DOWN at t, UP 20 ms later, then an 80 ms gap. The
            // second DOWN therefore comes 100 ms after the first.
            long down = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0));
            ShadowSystemClock.advanceBy(Duration.ofMillis(80));
        }
    }
}
