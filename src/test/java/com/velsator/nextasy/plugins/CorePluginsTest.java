/*
 * Drives the core plugins through a launched activity and a local backend. Most tests send a
 * plugin call by service and action name, then check the JSON answer and its side effects: user
 * and session data, watches, stored files, dialogs, viewer intents and finishing. The helpers
 * share the activity, controller and backend fields. call reads an answer given at once,
 * awaitAnswer picks up one that arrives later, and lastBackendAnswer parses the JSON body of the
 * newest logged exchange.
 */
package com.velsator.nextasy.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.velsator.Unieuro.Host;
import com.velsator.Unieuro.Unieuro;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CorePluginsTest {

    private static final String LANDING = "http://localhost:18089/landing.html";
    private BackendServer backend;
    private ActivityController<Unieuro> controller;
    private Unieuro activity;

    @Before
    public void setUp() throws Exception {
        backend = Host.ready();
            }

    @After
    public void tearDown() {
        // parseOptionsReadsPairs never launches, so activity can be null here, and an activity
        // already destroyed is not driven through its lifecycle again.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        backend.stop();
    }

    private void launch(Intent intent) throws Exception {
        // Without an intent the default launch is used; otherwise the activity is built with the
        // given intent, whose data later comes back as the launching URL.
        controller = intent == null ? Host.launch() : Robolectric.buildActivity(Unieuro.class, intent).setup();
        activity = controller.get();
        // Startup counts as done only once the web view's last loaded URL is the landing page, and
        // pageFinished is then reported for that page.
        assertTrue(Host.idleUntil(() -> LANDING.equals(shadowOf(activity.appView).getLastLoadedUrl())));
        Host.pageFinished(activity.appView);
    }

    private JSONObject call(String service, String action, String args) throws Exception {
        JSONArray answers = Host.exec(activity, service, action, "c", args);
        // Actions that answer later, such as authenticate and download, give an empty array here,
        // so this returns null; only the first answer is used.
        return answers.length() == 0 ? null : answers.getJSONObject(0);
    }

    private JSONArray answers() {
        try {
            return Host.answers(activity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject awaitAnswer() throws Exception {
        JSONArray[] got = new JSONArray[1];
        // A lambda cannot assign a local variable, so the one-element array keeps the last
        // non-empty answers read inside the condition.
        assertTrue(Host.idleUntil(() -> (got[0] = answers()).length() > 0));
        return got[0].getJSONObject(0);
    }

    private JSONObject lastBackendAnswer() throws Exception {
        String exchange = backend.exchanges.get(backend.exchanges.size() - 1);
        // Exchanges are logged as "METHOD /path -> body", as in "GET /a -> 404"; adding 3 skips
        // the arrow and its space, and the rest must parse as a JSON object.
        return new JSONObject(exchange.substring(exchange.indexOf("-> ") + 3));
    }

    private static void assertAnswer(String status, Object message, JSONObject answer) throws Exception {
        assertEquals(status, answer.getString("status"));
        assertEquals(message, answer.get("message"));
    }

    /** Nextasy answers the device, application, user, session and launching URL, and exit ends the app. */
    @Test
    public void nextasyAnswersTheAppInfoAndExits() throws Exception {
        // The query repeats a and encodes a space in b; the expected parameters keep the first a,
        // "1", and decode b to "x y".
        String url = "http://localhost/shop?a=1&b=x%20y&a=2";
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // This is read straight after launch, so the newest exchange is the one whose UserName and
        // SessionId the Nextasy answers are compared with below.
        JSONObject registration = lastBackendAnswer();

        JSONObject device = call("Nextasy", "getDeviceInfo", "[]").getJSONObject("message");
        assertEquals(Build.MANUFACTURER, device.get("manufacturer"));
        assertEquals(Build.MODEL, device.get("model"));
        assertEquals("Android", device.get("osName"));
        assertEquals("" + activity.getResources().getDisplayMetrics().widthPixels, device.get("displayWidth"));
        assertEquals("" + activity.getResources().getDisplayMetrics().heightPixels, device.get("displayHeight"));
        // displaySize must be digits, a dot and one digit, such as "4.7"; capabilities is a string
        // holding a JSON array, and parsing then re-serializing it must give the same text.
        assertTrue(device.getString("displaySize").matches("\\d+\\.\\d"));
        assertEquals(new JSONArray(device.getString("capabilities")).toString(), device.get("capabilities"));
        JSONObject app = call("Nextasy", "getApplicationInfo", "[]").getJSONObject("message");
        assertEquals("{\"name\":\"Unieuro\",\"version\":\"1.0\",\"host\":\"localhost:18089\"}", app.toString());
        JSONObject user = call("Nextasy", "getUserInfo", "[]").getJSONObject("message");
        assertEquals(registration.get("UserName"), user.get("username"));
        assertEquals("true", user.get("loggedin"));
        JSONObject session = call("Nextasy", "getSessionId", "[]").getJSONObject("message");
        assertEquals(registration.get("SessionId"), session.get("sessionId"));
        JSONObject launching = call("Nextasy", "getLaunchingUrl", "[]").getJSONObject("message");
        assertEquals(url, launching.get("url"));
        assertEquals("{\"a\":\"1\",\"b\":\"x y\"}", launching.getJSONObject("parameters").toString());

        // exit sends no answer, so call gives null; the activity is left finishing, not yet
        // destroyed.
        assertNull(call("Nextasy", "exit", "[]"));
        assertTrue(activity.isFinishing());
    }

    /** Without a registration getUserInfo answers no user and getSessionId an error. */
    @Test
    public void nextasyAnswersNoUserWithoutRegistration() throws Exception {
        // With a refusal set before launch, the test calls plugins straight away without waiting
        // for the landing page.
        backend.refusal = "Device not allowed";
        controller = Host.launch();
        activity = controller.get();
        // No user is an empty message object, while a missing session is an ERROR answer.
        assertEquals("{}", call("Nextasy", "getUserInfo", "[]").getJSONObject("message").toString());
        assertAnswer("ERROR", "No sessionId available", call("Nextasy", "getSessionId", "[]"));
    }

    /** authenticate signs in with the stored credentials and answers the session id, or the backend's refusal. */
    @Test
    public void authenticationAnswersTheSessionIdOrTheRefusal() throws Exception {
        launch(null);
        // The two numbers are passed as the action's arguments; the answer follows the backend
        // round trip, so the immediate call gives null.
        assertNull(call("Authentication", "authenticate", "[45.5, 9.25]"));
        JSONObject answer = awaitAnswer();
        assertTrue(backend.exchanges.get(backend.exchanges.size() - 1).startsWith("POST /authenticate"));
        assertAnswer("OK", lastBackendAnswer().get("SessionId"), answer);

        // Once refusal is set, the next authentication answers ERROR with exactly the backend's
        // text, even with no arguments.
        backend.refusal = "Account locked";
        call("Authentication", "authenticate", "[]");
        assertAnswer("ERROR", "Account locked", awaitAnswer());
    }

    /** The network manager answers the state, keeps watches until cleared or a new page, and switches online. */
    @Test
    public void networkManagerWatchesTheNetworkAndSwitchesOnline() throws Exception {
        launch(null);
        assertAnswer("OK", "wifi", call("NextasyNetworkManager", "getCurrent", "[]"));
        JSONObject watch = call("NextasyNetworkManager", "addWatch", "[\"w\"]");
        assertAnswer("OK", "wifi", watch);
        // keepCallback leaves callback "c" open, so later network changes arrive as further
        // answers on it.
        assertTrue(watch.getBoolean("keepCallback"));

        // Switching to mobile pushes one more OK answer on callback "c" with keepCallback still
        // set.
        assertEquals("[{\"callbackId\":\"c\",\"status\":\"OK\",\"message\":\"mobile\",\"keepCallback\":true}]",
                changeNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE").toString());
        call("NextasyNetworkManager", "clearWatch", "[\"w\"]");
        // After clearWatch, a change back to wifi produces no answers at all.
        assertEquals(0, changeNetwork(ConnectivityManager.TYPE_WIFI, "WIFI").length());
        call("NextasyNetworkManager", "addWatch", "[\"w\"]");
        // Loading another page drops the watch just added, so the next change again gives nothing.
        activity.appView.loadUrl("http://localhost:18089/other.html");
        assertEquals(0, changeNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE").length());

        // switchOnline shows a progress dialog instead of the splash dialog and loads the landing
        // page again; the dialog closes once that page is reported finished.
        call("NextasyNetworkManager", "switchOnline", "[]");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertNull(activity.splashDialog);
        assertTrue(Host.idleUntil(() -> LANDING.equals(shadowOf(activity.appView).getLastLoadedUrl())));
        Host.pageFinished(activity.appView);
        assertFalse(progress.isShowing());
    }

    private JSONArray changeNetwork(int type, String name) throws Exception {
        // The simulated connection is set first, then the connectivity broadcast is sent, and
        // idling lets it be handled before pending answers are read.
        Host.network(type, name);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idleUntil(() -> true);
        return Host.answers(activity);
    }

    /** Storage keeps short values, long ones (of several lines) in files, lists by prefix, removes and clears. */
    @Test
    public void storageKeepsShortAndLongValues() throws Exception {
        launch(null);
        // 150 x's plus a second line make a value that is both long and multi-line, so it is
        // stored in a file.
        String longValue = new String(new char[150]).replace('\0', 'x') + "\nsecond line";
        File dir = new File(activity.getFilesDir(), "nextasy/storage");
        call("NextasyStorage", "setItem", "[\"cart.a\",\"one\"]");
        call("NextasyStorage", "setItem", "[\"cart.b\"," + JSONObject.quote(longValue) + "]");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        call("NextasyStorage", "setItem", "[\"other\"," + JSONObject.quote(longValue + "y") + "]");
        // There is one file per long value, for cart.b and other; cart.a stays short.
        assertEquals(2, dir.list().length);

        assertAnswer("OK", "one", call("NextasyStorage", "getItem", "[\"cart.a\"]"));
        assertAnswer("OK", longValue, call("NextasyStorage", "getItem", "[\"cart.b\"]"));
        assertAnswer("OK", longValue + "y", call("NextasyStorage", "getItem", "[\"other\"]"));
        JSONObject items = call("NextasyStorage", "getItems", "[\"cart.\"]").getJSONObject("message");
        assertEquals(2, items.length());
        assertEquals("one", items.get("cart.a"));
        assertEquals(longValue, items.get("cart.b"));

        call("NextasyStorage", "removeItem", "[\"cart.b\"]");
        // Removing cart.b deletes its file, leaving only the file for other.
        assertEquals(1, dir.list().length);
        assertAnswer("OK", JSONObject.NULL, call("NextasyStorage", "getItem", "[\"cart.b\"]"));
        call("NextasyStorage", "setItem", "[\"other\",\"short\"]");
        // Overwriting other with a short value removes its file as well, so the folder is empty.
        assertEquals(0, dir.list().length);
        assertAnswer("OK", "short", call("NextasyStorage", "getItem", "[\"other\"]"));

        call("NextasyStorage", "clear", "[]");
        assertAnswer("OK", JSONObject.NULL, call("NextasyStorage", "getItem", "[\"cart.a\"]"));
        // An empty prefix matches every key, so an empty object shows clear removed everything.
        assertEquals(0, call("NextasyStorage", "getItems", "[\"\"]").getJSONObject("message").length());
    }

    /** download writes the backend's file to the downloads folder, opens it in a viewer and answers its path. */
    @Test
    public void fileDownloadsAndOpensTheFile() throws Exception {
        byte[] content = "%PDF-1.4 guide".getBytes("UTF-8");
        // The file the backend serves is written here under a name with a space, and the request
        // URL below keeps that raw space.
        Files.write(new File("target/backend-files/plugins guide.pdf").toPath(), content);
        launch(null);
        call("NextasyFile", "download", "[\"http://localhost:18089/plugins guide.pdf\","
                + "\"mimetype=application/pdf,filename=guide.pdf\"]");
        JSONObject answer = awaitAnswer();

        // The filename option, not the name in the URL, decides the saved name in the app's
        // external downloads folder.
        File file = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.velsator.Unieuro/nextasy/downloads/guide.pdf");
        assertAnswer("OK", file.getAbsolutePath(), answer);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer intent carries the saved file's URI and the mimetype from the options.
        assertEquals(Uri.fromFile(file), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
    }

    /** download answers its parameter errors, a failed download and a missing viewer. */
    @Test
    public void fileAnswersItsErrors() throws Exception {
        launch(null);
        assertAnswer("ERROR", "The parameter url is mandatory.",
                call("NextasyFile", "download", "[null,\"filename=a.pdf\"]"));
        assertAnswer("ERROR", "The parameter options is mandatory.",
                call("NextasyFile", "download", "[\"http://localhost:18089/a.pdf\"]"));
        // The string "null" means no options, so neither mimetype nor filename is present.
        assertAnswer("ERROR", "At least one of the parameters mimetype / filename is required.",
                call("NextasyFile", "download", "[\"http://localhost:18089/a.pdf\",\"null\"]"));
        // A filename without an extension and no mimetype leave no extension to save under.
        assertAnswer("ERROR", "Cannot find a file extension for file name notes and mime type null.",
                call("NextasyFile", "download", "[\"http://localhost:18089/a.pdf\",\"filename=notes\"]"));

        String missing = "http://localhost:18089/missing.pdf";
        call("NextasyFile", "download", "[\"" + missing + "\",\"filename=missing.pdf\"]");
        // A missing backend file answers later, with the same message a failed viewer gives below.
        assertAnswer("ERROR", "Cannot download or open the file at " + missing + ".", awaitAnswer());

        Files.write(new File("target/backend-files/plugins-a.pdf").toPath(), new byte[] {1, 2});
        // With activity checks on, starting the viewer fails when no activity handles the intent,
        // so the download ends in the same error.
        shadowOf(activity.getApplication()).checkActivities(true);
        call("NextasyFile", "download", "[\"http://localhost:18089/plugins-a.pdf\",\"mimetype=application/pdf\"]");
        assertAnswer("ERROR", "Cannot download or open the file at http://localhost:18089/plugins-a.pdf.", awaitAnswer());
    }

    /** parseOptions reads "k=v" pairs, the last value winning, and "null" as no options. */
    @Test
    public void parseOptionsReadsPairs() {
        Map<String, String> expected = new HashMap<>();
        expected.put("filename", "b.pdf");
        expected.put("mimetype", "application/pdf");
        // Later pairs overwrite earlier ones, so filename ends as b.pdf.
        assertEquals(expected, new NextasyCordovaPlugin().parseOptions("filename=a.pdf,mimetype=application/pdf,filename=b.pdf"));
        // "a=b=c" maps a to b, and the text after the second '=' is dropped.
        assertEquals(java.util.Collections.singletonMap("a", "b"), new NextasyCordovaPlugin().parseOptions("a=b=c"));
        assertNull(new NextasyCordovaPlugin().parseOptions("null"));
    }
}
