/*
 * Runs SessionManager's register and authenticate against the local backend and records every
 * listener callback as a string in calls, in arrival order. Each request is followed by idleUntil
 * on the call count, so callbacks are collected one at a time and the final list shows which
 * answer led to which callback. The last case calls onResponse and onFinish directly with a
 * hand-built result map. The finally block clears the session and stops the backend even when an
 * assertion fails.
 */
package com.velsator.nextasy.session;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velsator.Unieuro.Host;
import com.velsator.nextasy.http.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    /**
     * Shared by the listener below and the final assertion, with one entry per callback.
     */
    private final List<String> calls = new ArrayList<>();

    private final SessionListener listener = new SessionListener() {
        public void onRegistrationError(Exception e, Map result) {
            calls.add("registration error: " + e.getMessage());
        }

        public void onRegistrationSuccess(Map result) {
            calls.add("registered " + result.get("USERNAME_PARAM"));
        }

        public void onAuthenticationError(Exception e, Map result) {
            calls.add("authentication error: " + e.getMessage());
        }

        public void onAuthenticationSuccess(Map result) {
            calls.add("authenticated");
        }
    };

    /** Answers go to registration or authentication by URL; a ResponseStatus, an unparseable body and a missing SessionId become the error messages. */
    @Test
    public void answersBecomeCallbacksAndMessages() throws Exception {
        BackendServer backend = Host.backend();
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance();
        SessionManager manager = SessionManager.getInstance();
        try {
            settings.setRegistrationUrl("http://localhost:18089/register");
            settings.setAuthenticationUrl("http://localhost:18089/authenticate");
            manager.register(context, new HashMap(), listener);
            Host.idleUntil(() -> calls.size() == 1);
            // The refusal text set here comes back as the message of the authentication error.
            backend.refusal = "Device locked";
            manager.authenticate(context, new HashMap(), listener);
            Host.idleUntil(() -> calls.size() == 2);
            // A path the backend does not serve makes registration fail with the generic message
            // "Authentication failed.".
            settings.setRegistrationUrl("http://localhost:18089/missing");
            manager.register(context, new HashMap(), listener);
            Host.idleUntil(() -> calls.size() == 3);

            Map params = new HashMap();
            params.put("CONTEXT_PARAM", context);
            Map result = new HashMap();
            // The result map holds the request params with the context, plus the listener, for the
            // direct onResponse and onFinish calls below. The body has a LandingUrl but no
            // SessionId, which the fourth message reports.
            result.put("AUTHENTICATION_MAP_PARAMS", params);
            result.put("AUTHENTICATION_LISTENER_PARAM", listener);
            manager.onResponse(settings.getAuthenticationUrl(), result, "{\"LandingUrl\":\"http://x/\"}".getBytes(), 200);
            manager.onFinish(settings.getAuthenticationUrl(), result);
            assertEquals(Arrays.asList("registered device-1", "authentication error: Device locked",
                    "registration error: Authentication failed.",
                    "authentication error: Authentication failed: No value for SessionId"), calls);
        } finally {
            manager.clearSession();
            backend.stop();
        }
    }
}
