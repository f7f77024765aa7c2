package com.velsator.nextasy.http;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Finds the app's resources by name, and the screen's size.
 */
public class ResourceLookup {

    /**
     * The app's resource id for the name and type, or 0 when there is none.
     */
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The screen's diagonal in inches.
     */
    public static double getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels over dots per inch give inches; for example, 1080 pixels at 432 dpi is 2.5.
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }
}
