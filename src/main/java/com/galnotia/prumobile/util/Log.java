/*
 * Wraps android.util.Log so each call writes only when IS_LOG is true. IS_LOG is parsed from the
 * literal "false", so every method here currently writes nothing.
 */
package com.galnotia.prumobile.util;

public class Log {
    // Logging switch; nothing is written while this is false
    static final boolean IS_LOG = Boolean
            .parseBoolean("false");

    /**
     * Each method forwards its arguments unchanged to the android.util.Log method with the same
     * level and parameters.
     */
    public static void i(String tag, String msg) {
        if (IS_LOG)
            android.util.Log.i(tag, msg);
    }

    public static void i(String TAG, String msg, Throwable tr) {
        if (IS_LOG)
            android.util.Log.i(TAG, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (IS_LOG)
            android.util.Log.e(tag, msg);
    }

    public static void e(String TAG, String msg, Throwable tr) {
        if (IS_LOG)
            android.util.Log.e(TAG, msg, tr);
    }

    public static void d(String tag, String msg) {
        if (IS_LOG)
            android.util.Log.d(tag, msg);
    }

    public static void d(String TAG, String msg, Throwable tr) {
        if (IS_LOG)
            android.util.Log.d(TAG, msg, tr);
    }

    public static void v(String tag, String msg) {
        if (IS_LOG)
            android.util.Log.v(tag, msg);
    }

    public static void v(String TAG, String msg, Throwable tr) {
        if (IS_LOG)
            android.util.Log.v(TAG, msg, tr);
    }

    public static void w(String tag, String msg) {
        if (IS_LOG)
            android.util.Log.w(tag, msg);
    }

    public static void w(String TAG, String msg, Throwable tr) {
        if (IS_LOG)
            android.util.Log.w(TAG, msg, tr);
    }

    /**
     * Logs only the throwable, with no message text.
     */
    public static void w(String TAG, Throwable tr) {
        if (IS_LOG)
            android.util.Log.w(TAG, tr);
    }
}
