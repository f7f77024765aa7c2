// Stand-in for the maps SDK's CameraUpdate: a plain holder for either a target and zoom or
// bounds, as made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /** The target, or null for a bounds update. */
    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    /** The bounds, or null for a target update. */
    public LatLngBounds getBounds() {
        return bounds;
    }
}
