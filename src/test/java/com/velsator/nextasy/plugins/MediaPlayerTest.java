/*
 * Exercises the MediaPlayer plugin's playVideo action through Host.exec, checking the viewer
 * intent it starts for a result and the answer sent back. play returns the first answer or null,
 * so null means the call is still waiting for the viewer. Results are fed back with receiveResult
 * and read through Host.answers.
 */
package com.velsator.nextasy.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velsator.Unieuro.Host;
import com.velsator.Unieuro.Unieuro;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    private BackendServer backend;
    private ActivityController<Unieuro> main;

    @Before
    public void setUp() throws Exception {
        backend = Host.ready();
                main = Host.launch();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        backend.stop();
    }

    private JSONObject play(String args) throws Exception {
        JSONArray answers = Host.exec(main.get(), "MediaPlayer", "playVideo", "Media1", args);
        // An empty answer list maps to null, which the tests read as the call still waiting.
        return answers.length() == 0 ? null : answers.getJSONObject(0);
    }

    /** Job 18: playVideo opens the viewer with the URL and type and answers when the viewer returns. */
    @Test
    public void playVideoAnswersWhenTheViewerReturns() throws Exception {
        ShadowActivity shadow = shadowOf(main.get());
        assertNull(play("['http://localhost/v/clip.mov','mimetype=video/mp4']"));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Request code 102 is what the started viewer must carry. The result is later routed back
        // with the same intent.
        assertEquals(102, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals("http://localhost/v/clip.mov", started.intent.getDataString());
        assertEquals("video/mp4", started.intent.getType());
        // Even a canceled viewer result yields status OK for callback Media1.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        JSONObject answer = Host.answers(main.get()).getJSONObject(0);
        assertEquals("Media1", answer.getString("callbackId"));
        assertEquals("OK", answer.getString("status"));
    }

    /** A path without scheme becomes a file URL typed from its extension; errors for no url, no viewer, unknown action. */
    @Test
    public void playVideoRulesAndErrors() throws Exception {
        play("['/sdcard/clip.mp4','null']");
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals("file:///sdcard/clip.mp4", started.getDataString());
        assertEquals("video/mp4", started.getType());

        assertEquals("The parameter url is mandatory.", play("[null,'null']").getString("message"));
        // With checkActivities(true), starting an activity that nothing can handle fails, and that
        // failure produces the "Cannot open" message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("Cannot open the media player.", play("['/sdcard/clip.mp4','null']").getString("message"));

        JSONObject invalid = Host.exec(main.get(), "MediaPlayer", "stop", "Media2", "[]").getJSONObject(0);
        assertEquals("INVALID_ACTION", invalid.getString("status"));
        // An unknown action answers INVALID_ACTION with keepCallback true instead of a plain
        // error.
        assertTrue(invalid.getBoolean("keepCallback"));
    }
}
