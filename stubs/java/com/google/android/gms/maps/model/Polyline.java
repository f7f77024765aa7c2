// Stand-in for the maps SDK's Polyline: the points and colour GoogleMap.addPolyline was given,
// copied at that time.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final int color;

    public Polyline(PolylineOptions options) {
        points = options.getPoints();
        color = options.getColor();
    }

    /** A copy of the line's points. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }
}
