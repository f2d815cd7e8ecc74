/*
 * Thin static wrappers over android.util.Log that add one fixed tag. format() builds its message
 * with Locale.US, so "%.2f" of 1.5 gives "1.50" on every device, never "1,50".
 */
package com.fyber.fairbid.internal;

import android.util.Log;

import java.util.Locale;

/**
 * Logs under one tag through android.util.Log.
 */
public final class Logger {

    private static final String TAG = "AdMediation";

    private Logger() {
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void format(String format, Object... args) {
        Log.i(TAG, String.format(Locale.US, format, args));
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void trace(Throwable throwable) {
        // Logs the throwable's stack trace at debug level under the fixed message "Trace".
        Log.d(TAG, "Trace", throwable);
    }
}
