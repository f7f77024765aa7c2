// Stand-in for the maps SDK's Marker: what GoogleMap.addMarker was given, copied at that time.
// Equality is by identity, so each added marker is its own map key.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The icon, or null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
