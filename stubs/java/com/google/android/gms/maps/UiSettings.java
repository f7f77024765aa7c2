// Stand-in for the maps SDK's UiSettings: no controls are shown.
package com.google.android.gms.maps;

public class UiSettings {
    UiSettings() {
    }

    /** Shows or hides the zoom controls: there are none to show. */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
