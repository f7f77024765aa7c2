// Stand-in for the analytics SDK's tracker: nothing is sent; it logs the location it is given
// (tag "AnalyticsStandIn"). One tracker per app key.
package com.a.a;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class c {
    private static final Map<String, c> TRACKERS = new HashMap<String, c>();

    private final String appKey;

    private c(String appKey) {
        this.appKey = appKey;
    }

    /** The tracker for appKey, made on first use. */
    public static synchronized c getInstance(Context context, String appKey) {
        c tracker = TRACKERS.get(appKey);
        if (tracker == null) {
            tracker = new c(appKey);
            TRACKERS.put(appKey, tracker);
        }
        return tracker;
    }

    public void setLocation(Location location) {
        if (location == null) {
            Log.i(f.TAG, "Location cleared for app key " + appKey);
        } else {
            Log.i(f.TAG, "Location set for app key " + appKey + ": "
                    + location.getLatitude() + "," + location.getLongitude());
        }
    }
}
