// Stand-in for the maps SDK's GoogleMap: draws nothing; it keeps the markers, lines, map type,
// last camera move, my-location flag and info-window listener so a run can read them back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private int mapType = MAP_TYPE_NORMAL;
    private OnInfoWindowClickListener infoWindowClickListener;
    private boolean myLocationEnabled;
    private CameraUpdate cameraUpdate;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** The listener set last, so a run can "click" an info window; null if none. */
    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return infoWindowClickListener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Turns the user-location layer on or off. */
    public void setMyLocationEnabled(boolean enabled) {
        // Unlike the SDK, which throws SecurityException without location permission, this stub
        // never checks.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Moves the camera; the update is kept as given. */
    public void moveCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    /** The last camera update, or null if the camera was never moved. */
    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }
}
