// Stand-in for the maps SDK's MapView: no renderer, so the lifecycle calls it is forwarded have
// nothing to do; it owns one GoogleMap that keeps what it is given so a run can read it back.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lifecycle calls do nothing here; the SDK's MapView needs them forwarded.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public GoogleMap getMap() {
        return map;
    }
}
