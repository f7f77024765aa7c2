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

    public synchronized void open() {
        Log.i(TAG, "Session opened for app key " + appKey + " (timeout " + com.a.a.a.sessionTimeout + " ms)");
    }

    public synchronized void close() {
        Log.i(TAG, "Session closed for app key " + appKey);
    }

    /** Uploads: logs each pending item, then a summary line, and clears them. */
    public synchronized void upload() {
        for (String item : pending) {
            Log.i(TAG, "Upload " + item);
        }
        Log.i(TAG, "Uploaded " + pending.size() + " items");
        pending.clear();
    }

    public synchronized void tagEvent(String event) {
        add("event " + event);
    }

    /** Tags an event with attributes (copied; null is the same as none). */
    public synchronized void tagEvent(String event, Map<String, String> attributes) {
        if (attributes == null) {
            tagEvent(event);
        } else {
            add("event " + event + " " + new LinkedHashMap<String, String>(attributes));
        }
    }

    public synchronized void tagScreen(String screen) {
        add("screen " + screen);
    }

    private void add(String item) {
        pending.add(item);
        Log.i(TAG, "Tagged " + item);
    }
}
