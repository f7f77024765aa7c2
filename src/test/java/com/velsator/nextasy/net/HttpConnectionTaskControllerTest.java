/*
 * Checks that the shared HTTP controller runs queued requests strictly one after another. Three
 * GETs go to a local backend that answers 404. The listener records each finished URL and how many
 * exchanges the backend had logged at that moment.
 */
package com.velsator.nextasy.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velsator.Unieuro.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTaskControllerTest {

    /** Queued requests run one at a time, in the order they were sent. */
    @Test
    public void queuedRequestsRunOneAtATimeInOrder() throws Exception {
        BackendServer backend = Host.backend();
        List<String> ended = new ArrayList<>();
        List<Integer> seenByServer = new ArrayList<>();
        HttpListener listener = new HttpListener() {
            public void onError(String url, Exception e, Map params) {
                ended.add("error " + url);
            }

            public void onFinish(String url, Map params) {
                ended.add(url);
                // This is the backend log size when this request finishes; if requests overlapped,
                // later requests could already be logged here.
                seenByServer.add(backend.exchanges.size());
            }

            public void onResponse(String url, Map params, byte[] data, int status) {
            }

            public void onSuccess(String url, Map params) {
            }
        };
        try {
            for (String name : new String[] {"a", "b", "c"}) {
                HttpConnectionTaskController.getInstance().sendRequest("http://localhost:18089/" + name, new HashMap(), listener, true);
            }
            Host.idleUntil(() -> ended.size() == 3);
            assertEquals(Arrays.asList("http://localhost:18089/a", "http://localhost:18089/b", "http://localhost:18089/c"), ended);
            assertEquals(Arrays.asList("GET /a -> 404", "GET /b -> 404", "GET /c -> 404"), backend.exchanges);
            for (int i = 0; i < 3; i++) {
                // The i-th finish may see at most i+1 exchanges; for example, when /a finishes the
                // log can hold only GET /a.
                assertTrue(seenByServer.get(i) <= i + 1);
            }
        } finally {
            backend.stop();
        }
    }
}
