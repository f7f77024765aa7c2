// Stand-in for the hybrid web-view framework's LOG: android.util.Log, and while enabled a log file in the app's files folder.
package org.apache.cordova;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Each call goes to android.util.Log whatever its level, unlike the framework's LOG, which drops
 * messages below its set log level; the copy to a file is this stub's own addition.
 */
public class LOG {

    private static File file = null;

    /** Turns the log file on or off. */
    public static synchronized void setLogToFile(boolean enabled, Context context) {
        file = enabled ? new File(context.getFilesDir(), "log.txt") : null;
    }

    private static synchronized void write(String level, String tag, String msg, Throwable t) {
        if (file == null) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(level + "/" + tag + ": " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
        } catch (Exception e) {
            Log.w("LOG", "Cannot write the log file: " + e.getMessage());
        }
    }

    /** Debug. */
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        write("D", tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
        write("D", tag, msg, t);
    }

    /** Info. */
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        write("I", tag, msg, null);
    }

    /** Warning. */
    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        write("W", tag, msg, null);
    }

    /** Error. */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
        write("E", tag, msg, t);
    }
}
