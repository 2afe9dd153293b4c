package com.ellavio.sdk;

import android.util.Log;

/**
 * SDK log output on logcat. Nothing is written while logging is disabled (PulseSdk sets it from its
 * config on construction).
 */
public final class Logger {

    private static volatile boolean enabled = false;

    private Logger() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void warning(String tag, String msg) {
        if (enabled) Log.w(tag, msg);
    }

    public static void warning(String tag, String msg, Throwable error) {
        if (enabled) Log.w(tag, msg, error);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable error) {
        if (enabled) Log.e(tag, msg, error);
    }
}
