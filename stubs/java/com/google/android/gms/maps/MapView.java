// Stand-in for the maps SDK's MapView: no renderer; it records the lifecycle calls it is
// forwarded and owns one GoogleMap that keeps what it is given so a run can read it back.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();
    private final List<String> lifecycle = new ArrayList<String>();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** onCreate. */
    public void a(Bundle savedInstanceState) {
        lifecycle.add("create");
    }

    /** onResume. */
    public void a() {
        lifecycle.add("resume");
    }

    /** onPause. */
    public void b() {
        lifecycle.add("pause");
    }

    /** onSaveInstanceState. */
    public void b(Bundle outState) {
        lifecycle.add("save");
    }

    /** onDestroy. */
    public void c() {
        lifecycle.add("destroy");
    }

    /** onLowMemory. */
    public void d() {
        lifecycle.add("lowMemory");
    }

    public GoogleMap getMap() {
        return map;
    }

    /** Lifecycle calls in order: create, resume, pause, save, destroy, lowMemory. */
    public List<String> getLifecycleCalls() {
        return Collections.unmodifiableList(lifecycle);
    }
}
