// Stand-in for the analytics SDK's session: nothing is sent; events and screens are kept in
// memory and an upload hands them off by logging them (tag "AnalyticsStandIn") and clears them.
package com.a.a;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class f {
    static final String TAG = "AnalyticsStandIn";

    private final String appKey;
    private final List<String> pending = new ArrayList<String>();

    public f(Context context, String appKey) {
        this.appKey = appKey;
    }

    /** Opens the session. */
    public synchronized void a() {
        Log.i(TAG, "Session opened for app key " + appKey + " (timeout " + com.a.a.a.a + " ms)");
    }

    /** Closes the session. */
    public synchronized void b() {
        Log.i(TAG, "Session closed for app key " + appKey);
    }

    /** Uploads: logs each pending item, then a summary line, and clears them. */
    public synchronized void c() {
        for (String item : pending) {
            Log.i(TAG, "Upload " + item);
        }
        Log.i(TAG, "Uploaded " + pending.size() + " items");
        pending.clear();
    }

    /** Tags an event. */
    public synchronized void a(String event) {
        add("event " + event);
    }

    /** Tags an event with attributes (copied; null is the same as none). */
    public synchronized void a(String event, Map<String, String> attributes) {
        if (attributes == null) {
            a(event);
        } else {
            add("event " + event + " " + new LinkedHashMap<String, String>(attributes));
        }
    }

    /** Tags a screen. */
    public synchronized void b(String screen) {
        add("screen " + screen);
    }

    private void add(String item) {
        pending.add(item);
        Log.i(TAG, "Tagged " + item);
    }
}
