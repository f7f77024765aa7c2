// Stand-in for the maps SDK's BitmapDescriptor: holds what the icon was made from, as a
// description ("resource:<name>", "asset:<path>" or "bitmap") and, for bitmaps, the Bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final String description;
    private final Bitmap bitmap;

    BitmapDescriptor(String description, Bitmap bitmap) {
        this.description = description;
        this.bitmap = bitmap;
    }

    /**
     * Only this stub has getters; the SDK's BitmapDescriptor exposes none.
     */
    public String getDescription() {
        return description;
    }

    /** The bitmap for fromBitmap descriptors, otherwise null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{" + description + "}";
    }
}
