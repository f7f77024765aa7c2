// Stand-in for the maps SDK's MapsInitializer: nothing to start; it keeps the application
// context so BitmapDescriptorFactory can check that resources and assets exist.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static volatile Context context;

    private MapsInitializer() {
    }

    public static void initialize(Context c) {
        Context app = c.getApplicationContext();
        context = app != null ? app : c;
    }

    /** The context given to initialize, or null if it was never called. */
    public static Context getContext() {
        return context;
    }
}
