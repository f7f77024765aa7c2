// Stand-in for the maps SDK's BitmapDescriptorFactory: decodes nothing; it checks that the
// resource or asset exists, through the context kept by MapsInitializer, and throws
// IllegalArgumentException when it does not (IllegalStateException if never initialized).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.google.android.gms.maps.MapsInitializer;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resId) {
        Context context = context();
        if (resId == 0) {
            throw new IllegalArgumentException("no resource id");
        }
        try {
            return new BitmapDescriptor("resource:" + context.getResources().getResourceName(resId), null);
        } catch (Resources.NotFoundException e) {
            throw new IllegalArgumentException("resource not found: 0x" + Integer.toHexString(resId), e);
        }
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap is null");
        }
        return new BitmapDescriptor("bitmap", bitmap);
    }

    /** From an asset path, e.g. "www/img/pin.png". */
    public static BitmapDescriptor fromAsset(String assetPath) {
        Context context = context();
        if (assetPath == null) {
            throw new IllegalArgumentException("asset path is null");
        }
        try {
            // Opening and closing the asset only proves it exists; nothing is read or decoded,
            // unlike the maps SDK, which builds an image from it.
            InputStream in = context.getAssets().open(assetPath);
            in.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("asset not found: " + assetPath, e);
        }
        return new BitmapDescriptor("asset:" + assetPath, null);
    }

    private static Context context() {
        Context context = MapsInitializer.getContext();
        if (context == null) {
            throw new IllegalStateException("MapsInitializer.initialize was not called");
        }
        return context;
    }
}
