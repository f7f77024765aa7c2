// Stand-in for the maps SDK's UiSettings: no controls are shown; it keeps the zoom-controls flag.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    /** Shows or hides the zoom controls. */
    public void a(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
