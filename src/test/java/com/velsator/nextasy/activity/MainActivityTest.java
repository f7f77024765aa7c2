/*
 * Drives the app's start-up, dialogs, menu, orientation and landing-URL screen under Robolectric
 * against local BackendServer instances. setUp starts the default backend with permissions and
 * Wi-Fi through Host.ready. Each test starts activities through launch or screen, which record
 * their controllers in started, so tearDown can end them in order, clear the stored landing URL
 * and stop the servers. Tests read what the app did from the servers' requests and exchanges lists
 * and from the shadow web view's last load. They answer dialogs by clicking buttons and then
 * idling the main looper.
 */
package com.velsator.nextasy.activity;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velsator.Unieuro.Host;
import com.velsator.Unieuro.R;
import com.velsator.Unieuro.Unieuro;
import com.velsator.nextasy.http.AppSettings;
import com.velsator.nextasy.ui.CustomLandingUrlActivity;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Started fresh for each test on Host.BACKEND_PORT; some tests stop it partway to make the app
     * meet an unreachable backend.
     */
    private BackendServer backend;
    /**
     * A second server on a free port, created only by startRemote and otherwise null, hence the
     * check in tearDown.
     */
    private BackendServer remote;
    private int port;
    /**
     * Controllers of every activity a test started, oldest first; close ends index 0, so tearDown
     * ends them in start order.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = Host.ready();
            }

    @After
    public void tearDown() {
        while (!started.isEmpty()) {
            close();
        }
        // The landing URL is kept in the AppSettings singleton, which outlives a test, so it is
        // cleared to stop one test's custom URL from steering the next.
        AppSettings.getInstance().setLandingUrl(null);
        backend.stop();
        if (remote != null) {
            remote.stop();
        }
    }

    private Unieuro launch() throws Exception {
        // The dialog shown before this launch is kept, so a leftover dialog is not taken as this
        // launch's result.
        AlertDialog before = dialog();
        ActivityController<Unieuro> controller = Host.launch();
        started.add(controller);
        Unieuro a = controller.get();
        // Host.launch stops waiting at any load or any dialog; this waits further, for this
        // activity's own load or a new dialog, for up to ten seconds. The boolean result is
        // ignored, so a timeout shows up as a failed assertion later.
        Host.idleUntil(() -> loaded(a) || dialog() != before);
        return a;
    }

    private void close() {
        // Takes the oldest controller and runs it through pause, stop and destroy.
        started.remove(0).pause().stop().destroy();
    }

    private static boolean loaded(Unieuro a) {
        ShadowWebView web = web(a);
        return web.getLastLoadedUrl() != null || web.getLastLoadDataWithBaseURL() != null;
    }

    private static ShadowWebView web(Unieuro a) {
        return shadowOf(a.appView);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Idling runs the work that the click posts to the main thread, such as the dismissal and
        // the next start-up step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject answer(BackendServer server, int i) throws Exception {
        // Each exchange reads "request -> answer JSON"; a split limit of 2 keeps any later " -> "
        // inside the answer intact, e.g. "POST /register -> {...}" gives the JSON after the first
        // arrow.
        return new JSONObject(server.exchanges.get(i).split(" -> ", 2)[1]);
    }

    private static void online() {
        Host.network(ConnectivityManager.TYPE_WIFI, "WIFI");
        // Changing the network info alone is not seen by the app; the CONNECTIVITY_ACTION
        // broadcast, delivered by the idle, is what registered receivers get.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startRemote() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed again so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        remote = BackendServer.start(port, new File("target/backend-files"));
        return "http://localhost:" + port;
    }

    /** First start: splash, registration (Udid, position, device), credentials saved, landing URL with the session header, splash removed when the page has loaded. */
    @Test
    public void firstStartRegistersAndLoadsLanding() throws Exception {
        // A fixed device id, so the Udid sent at registration can be compared with it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        Unieuro a = launch();
        assertEquals(R.drawable.splash, a.splashscreen);
        assertTrue(a.splashDialog.isShowing());
        // requests holds the request bodies in order; index 0 is this first start's registration.
        JSONObject sent = new JSONObject(backend.requests.get(0));
        JSONObject got = answer(backend, 0);
        assertEquals("356938035643809", sent.getString("Udid"));
        assertTrue(sent.has("RegLat") && sent.has("RegLon"));
        assertEquals("Android", sent.getJSONObject("Device").getString("OsName"));
        // Both returned credentials must be stored in the "VelsatorPreferences" file, opened with
        // mode 0 (private).
        assertEquals(got.getString("UserName"), a.getSharedPreferences("VelsatorPreferences", 0).getString("username", null));
        assertEquals(got.getString("Password"), a.getSharedPreferences("VelsatorPreferences", 0).getString("password", null));
        assertEquals(got.getString("LandingUrl"), web(a).getLastLoadedUrl());
        assertEquals(got.getString("SessionId"), web(a).getLastAdditionalHttpHeaders().get("SESSIONID_HEADER"));
        // The splash was asserted as showing above; it must be gone only after the page has
        // finished.
        Host.pageFinished(a.appView);
        assertNull(a.splashDialog);
    }

    /** First start when the backend names no landing page: the local index.html is shown with {host} filled in. */
    @Test
    public void firstStartWithoutLandingUrlShowsLocalIndex() throws Exception {
        // With landingPath null the server names no landing URL in its answer.
        backend.landingPath = null;
        Unieuro a = launch();
        assertEquals("file:///android_asset/www/index.html", web(a).getLastLoadDataWithBaseURL().baseUrl);
        // 18089 is Host.BACKEND_PORT, so the filled-in host comes from the backend's address.
        assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("Connected to localhost:18089"));
    }

    /** Later start: the saved credentials authenticate and the landing page is loaded with the new session. */
    @Test
    public void laterStartAuthenticates() throws Exception {
        launch();
        // Closing the first activity before launching again makes request index 1 the second
        // start's sign-in, after the registration at index 0.
        close();
        Unieuro a = launch();
        JSONObject sent = new JSONObject(backend.requests.get(1));
        assertTrue(backend.exchanges.get(1).startsWith("POST /authenticate"));
        assertEquals(answer(backend, 0).getString("UserName"), sent.getString("UserName"));
        assertEquals(answer(backend, 0).getString("Password"), sent.getString("Password"));
        assertEquals(answer(backend, 1).getString("LandingUrl"), web(a).getLastLoadedUrl());
        assertEquals(answer(backend, 1).getString("SessionId"), web(a).getLastAdditionalHttpHeaders().get("SESSIONID_HEADER"));
    }

    /** Refusal shows the server's reason and Retry registers again; a failing backend gives the generic message and Quit ends the app. */
    @Test
    public void refusalAndFailureDialogs() throws Exception {
        // The server refuses with this reason until the field is set back to null.
        backend.refusal = "Device not allowed";
        Unieuro a = launch();
        assertEquals("Device not allowed", message());
        backend.refusal = null;
        // POSITIVE is Retry; the refusal is cleared first, so this second registration succeeds.
        click(BUTTON_POSITIVE);
        Host.idleUntil(() -> loaded(a));
        assertTrue(backend.exchanges.get(1).startsWith("POST /register"));
        assertEquals(answer(backend, 1).getString("LandingUrl"), web(a).getLastLoadedUrl());
        close();
        // With the server stopped, the next launch gets no answer at all and shows the generic
        // message instead of a server reason.
        backend.stop();
        Unieuro b = launch();
        assertEquals(b.getString(R.string.service_unavailable_message), message());
        // NEGATIVE is Quit.
        click(BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
    }

    /** Offline at start: Retry asks again while offline and registers once online; Quit ends the app; "go offline" shows the local page; ended instances leave no network receiver behind. */
    @Test
    public void offlineStart() throws Exception {
        // A null type name leaves no active network, which NetworkMonitor reports as "none".
        Host.network(0, null);
        Unieuro a = launch();
        AlertDialog first = dialog();
        assertEquals(a.getString(R.string.offline_message), message());
        click(BUTTON_POSITIVE);
        // Retry while still offline dismisses the first dialog and shows a new one rather than
        // reusing it.
        assertTrue(!first.isShowing() && dialog() != first && dialog().isShowing());
        // Only after going online does the next Retry reach the backend, so exchange 0 is that
        // registration.
        online();
        click(BUTTON_POSITIVE);
        Host.idleUntil(() -> loaded(a));
        assertEquals(answer(backend, 0).getString("LandingUrl"), web(a).getLastLoadedUrl());

        // Offline again for launches b and c: b quits, and c picks NEUTRAL, the local page.
        Host.network(0, null);
        Unieuro b = launch();
        click(BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
        Unieuro c = launch();
        click(BUTTON_NEUTRAL);
        assertEquals("file:///android_asset/www/index.html", web(c).getLastLoadDataWithBaseURL().baseUrl);
        // Only a's one registration reached the backend; b and c never called it.
        assertEquals(1, backend.exchanges.size());
        while (!started.isEmpty()) {
            close();
        }
        // Once every activity has ended, any receiver still registered would be listed here.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    /** RemoteLandingUrl: with no landing page named, the page is fetched with the session header and shown; a failed fetch shows the error dialog, whose Retry signs in and fetches again. */
    @Test
    public void remoteLandingUrlIsFetchedAndShown() throws Exception {
        String url = startRemote() + "/landing.html";
        backend.landingPath = null;
        // Refusing the first attempt gives the test a Retry point at which RemoteLandingUrl can be
        // changed.
        backend.refusal = "Not yet";
        Unieuro a = launch();
        // The ".missing" suffix gives a URL the remote server does not serve, so this fetch fails.
        NextasyConfig.getSettings().put("RemoteLandingUrl", url + ".missing");
        backend.refusal = null;
        AlertDialog refused = dialog();
        click(BUTTON_POSITIVE);
        // Waits until the refusal dialog has been replaced by the next outcome's dialog.
        Host.idleUntil(() -> dialog() != refused);
        assertEquals(a.getString(R.string.service_unavailable_message), message());
        NextasyConfig.getSettings().put("RemoteLandingUrl", url);
        click(BUTTON_POSITIVE);
        Host.idleUntil(() -> loaded(a));
        // Exchange 0 is the refused registration, 1 the registration from the first Retry, and 2
        // the sign-in from the second Retry.
        assertTrue(backend.exchanges.get(2).startsWith("POST /authenticate"));
        // The fetched page's text shows it was requested with the session from that sign-in.
        assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("Session " + answer(backend, 2).getString("SessionId")));
    }

    /** EnableEditLandingUrl: the landing URL screen (empty-URL and back confirmations, Go) sets the host the device registers with; an https URL is loaded when the backend names none. */
    @Test
    @Config(qualifiers = "mcc999")
    public void customLandingUrlSetsHost() throws Exception {
        String host = startRemote();
        remote.landingPath = null;
        // Built without launch's wait: in this configuration the activity first starts the landing
        // URL screen for a result, taken on the next line.
        ActivityController<Unieuro> controller = Robolectric.buildActivity(Unieuro.class).setup();
        started.add(controller);
        Unieuro a = controller.get();
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        CustomLandingUrlActivity s = screen(intent);
        // Go with the field still empty brings up the empty-URL confirmation; NEGATIVE keeps the
        // screen open.
        go(s);
        assertEquals(s.getString(R.string.set_custom_landingurl_empty_alert_message), message());
        click(BUTTON_NEGATIVE);
        s.onBackPressed();
        assertEquals(s.getString(R.string.set_custom_landingurl_back_alert_message), message());
        click(BUTTON_NEGATIVE);
        // NEGATIVE on the back confirmation also leaves the screen running.
        assertFalse(s.isFinishing());
        ((EditText) s.findViewById(R.id.customLandingUrlEdit)).setText("https://localhost:" + port + "/shop/");
        go(s);
        assertTrue(s.isFinishing());
        // The screen's result is handed to the activity by hand, since the two controllers are not
        // linked.
        shadowOf(a).receiveResult(intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("localhost:" + port, AppSettings.getInstance().getServerUrl());
        assertEquals(host + "/register", AppSettings.getInstance().getRegistrationUrl());
        assertEquals(host + "/authenticate", AppSettings.getInstance().getAuthenticationUrl());
        Host.idleUntil(() -> loaded(a));
        assertTrue(remote.exchanges.get(0).startsWith("POST /register"));
        assertEquals("https://localhost:" + port + "/shop/", web(a).getLastLoadedUrl());
        assertEquals(answer(remote, 0).getString("SessionId"), web(a).getLastAdditionalHttpHeaders().get("SESSIONID_HEADER"));
        // The default backend saw nothing, so every call went to the host entered on the screen.
        assertTrue(backend.exchanges.isEmpty());

        // A second pass: back then POSITIVE finishes with no result intent, and Go on an empty
        // field then POSITIVE returns an empty CUSTOM_LANDING_URL.
        s = screen(intent);
        s.onBackPressed();
        click(BUTTON_POSITIVE);
        assertTrue(s.isFinishing() && shadowOf(s).getResultIntent() == null);
        s = screen(intent);
        go(s);
        click(BUTTON_POSITIVE);
        assertEquals("", shadowOf(s).getResultIntent().getStringExtra("CUSTOM_LANDING_URL"));
    }

    private CustomLandingUrlActivity screen(Intent intent) {
        ActivityController<CustomLandingUrlActivity> controller = Robolectric.buildActivity(CustomLandingUrlActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * The button is taken as the second child of the edit field's parent, so a layout that moves
     * it breaks these tests.
     */
    private static void go(Activity screen) {
        ((ViewGroup) screen.findViewById(R.id.customLandingUrlEdit).getParent()).getChildAt(1).performClick();
    }

    /** Options menu: the refresh item runs the page function its string names; Quit ends the app. */
    @Test
    public void optionsMenu() throws Exception {
        Unieuro a = launch();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // The refresh item is looked up by a string resource id, so the menu must give the item
        // that id.
        a.onOptionsItemSelected(menu.findItem(R.string.menu_action_refresh));
        assertEquals("javascript:refreshPage();", web(a).getLastLoadedUrl());
        assertFalse(a.isFinishing());
        a.onOptionsItemSelected(menu.findItem(R.id.menu_quit));
        assertTrue(a.isFinishing());
    }

    /** Orientation: below the diagonal threshold sensor portrait, above it sensor landscape. */
    @Test
    public void orientationFollowsScreenSize() throws Exception {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, launch().getRequestedOrientation());
        // The xlarge-land qualifiers make a bigger landscape screen whose diagonal passes the
        // threshold; they apply to activities launched afterwards.
        RuntimeEnvironment.setQualifiers("xlarge-land");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, launch().getRequestedOrientation());
    }

    /** Configuration change: the splash, offline and progress dialogs are dismissed and shown again. */
    @Test
    public void configurationChangeShowsDialogsAgain() throws Exception {
        // Offline, so both the splash and the offline dialog are showing at the first
        // configuration change.
        Host.network(0, null);
        Unieuro a = launch();
        Dialog splash = a.splashDialog;
        AlertDialog offline = dialog();
        a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
        assertTrue(!splash.isShowing() && a.splashDialog != splash && a.splashDialog.isShowing());
        assertTrue(!offline.isShowing() && dialog() != offline && dialog().isShowing());
        // NEUTRAL goes to the local page; pageFinished then removes the splash before the app goes
        // online.
        click(BUTTON_NEUTRAL);
        Host.pageFinished(a.appView);
        online();
        // The page's switchOnline call, made through the bridge with callback id c1, brings up the
        // progress dialog checked next.
        Host.exec(a, "NextasyNetworkManager", "switchOnline", "c1", "[]");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Host.idleUntil(() -> web(a).getLastLoadedUrl() != null);
        // This second change comes after switchOnline has loaded a URL; the progress dialog
        // showing then must still be dismissed and shown again.
        a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
        assertTrue(!progress.isShowing() && ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
    }
}
