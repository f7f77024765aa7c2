/*
 * Checks the analytics plugin reached by Host.exec under the name "Localytics" by reading what it
 * writes to the AnalyticsStandIn log tag. Each test calls actions through call, which wraps the
 * arguments in a JSON array with callback id cb. It then compares the ordered log messages with
 * the expected session, tag and upload lines. The activity lifecycle is driven by hand, so the
 * order of pause, resume, stop and destroy decides which lines appear.
 */
package com.velsator.nextasy.plugins;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;


import com.velsator.Unieuro.Host;
import com.velsator.Unieuro.Unieuro;
import com.velsator.nextasy.activity.NextasyConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LocalyticsTest {

    /**
     * Log line for a session opened with the development key. The lifecycle test expects it again
     * after the resume.
     */
    private static final String OPENED = "Session opened for app key development-key (timeout 30000 ms)";
    private static final String CLOSED = "Session closed for app key development-key";

    private BackendServer backend;
    private ActivityController<Unieuro> controller;

    @Before
    public void setUp() throws Exception {
        backend = Host.ready();
                controller = Host.launch();
    }

    @After
    public void tearDown() {
        // followsTheActivityLifecycle destroys the activity itself, so tearDown walks the
        // lifecycle only when the activity is not yet destroyed.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        backend.stop();
    }

    /** The first call opens a session with the development key; events and screens are uploaded on request. */
    @Test
    public void tagsAndUploads() throws Exception {
        call("tagEvent", "{name:'buy'}");
        call("tagEvent", "{name:'buy',params:{item:'tv'}}");
        call("tagScreen", "'home'");
        call("upload", "");
        // The first call opens the session, and an upload of zero items follows at once, before
        // any tag. The requested upload then lists the three items in tagging order and reports 3.
        assertEquals(asList(OPENED, "Uploaded 0 items", "Tagged event buy", "Tagged event buy {item=tv}",
                "Tagged screen home", "Upload event buy", "Upload event buy {item=tv}", "Upload screen home",
                "Uploaded 3 items"), log());
    }

    /** The tenth tagged item forces an upload; calls without a name tag nothing and do not count. */
    @Test
    public void uploadsWhenTheEventLimitIsReached() throws Exception {
        // A null event and an empty screen name are refused and not counted, so the nine loop
        // calls plus e10 make exactly ten items.
        call("tagEvent", "null");
        call("tagScreen", "''");
        // Odd i tags events e1, e3, e5, e7, e9 and even i tags screens s2, s4, s6, s8: nine items,
        // one short of the limit.
        for (int i = 1; i < 10; i++) {
            call(i % 2 == 0 ? "tagScreen" : "tagEvent", i % 2 == 0 ? "'s" + i + "'" : "{name:'e" + i + "'}");
        }
        assertEquals(asList("Uploaded 0 items"), uploads());
        call("tagEvent", "{name:'e10'}");
        assertEquals(asList("Uploaded 0 items", "Uploaded 10 items"), uploads());
    }

    /** A location reaches the tracker on its own thread; 0.0/0.0 or none is refused. */
    @Test
    public void setsTheLocation() throws Exception {
        call("setLocation", "{lat:'0.0',lon:'0.0'}");
        call("setLocation", "{}");
        call("setLocation", "{lat:45.46,lon:9.19}");
        String set = "Location set for app key development-key: 45.46,9.19";
        assertTrue(Host.idleUntil(() -> log().contains(set)));
        // Only the 45.46,9.19 call reaches the tracker. The two refused calls are logged under the
        // Localytics tag instead.
        assertEquals(1, log().stream().filter(l -> l.startsWith("Location")).count());
        assertEquals(2, ShadowLog.getLogsForTag("Localytics").stream()
                .filter(l -> l.msg.startsWith("Cannot set Localytics location")).count());
    }

    /** Pausing closes and uploads the session, resuming opens it, destroying closes and uploads. */
    @Test
    public void followsTheActivityLifecycle() throws Exception {
        call("tagEvent", "{name:'a'}");
        controller.pause();
        // The first three entries are the open, the initial empty upload and the tagged event a,
        // so the pause lines start at index 3.
        assertEquals(asList(CLOSED, "Upload event a", "Uploaded 1 items"), log().subList(3, log().size()));
        controller.resume();
        call("tagEvent", "{name:'b'}");
        // Index 6 skips the three pause lines. Resuming opens a new session before b is tagged.
        assertEquals(asList(OPENED, "Tagged event b"), log().subList(6, log().size()));
        controller.pause().stop();
        // Tagging after stop still logs c, and destroying then closes the session and uploads c.
        call("tagEvent", "{name:'c'}");
        controller.destroy();
        assertEquals(asList(CLOSED, "Upload event b", "Uploaded 1 items", "Tagged event c", CLOSED,
                "Upload event c", "Uploaded 1 items"), log().subList(8, log().size()));
    }

    /** Without an app key there is no session: tagEvent, tagScreen and upload are ignored, with no error for the page. */
    @Test
    public void withoutAppKeyIgnoresTheSessionActions() throws Exception {
        // Removing the key before any call leaves the plugin without an app key for this test.
        NextasyConfig.getSettings().remove("LocalyticsDevelopmentAppKey");
        for (String[] c : new String[][] {{"tagEvent", "{name:'buy'}"}, {"tagScreen", "'home'"}, {"upload", ""}}) {
            // Zero answers for each action means the page receives neither success nor error.
            assertEquals(0, Host.exec(controller.get(), "Localytics", c[0], "cb", "[" + c[1] + "]").length());
        }
        assertTrue(log().isEmpty());
    }

    private void call(String action, String args) throws Exception {
        Host.exec(controller.get(), "Localytics", action, "cb", "[" + args + "]");
    }

    private static List<String> uploads() {
        return log().stream().filter(l -> l.startsWith("Uploaded")).collect(Collectors.toList());
    }

    private static List<String> log() {
        // Messages are kept in logged order, so list equality checks order as well as content.
        return ShadowLog.getLogsForTag("AnalyticsStandIn").stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
