/*
 * Forwards each level to android.util.Log. A null tag falls back to a fixed default, and
 * String.valueOf logs a null message as "null".
 */
package net.talveren.asdk.core;

import android.util.Log;

/**
 * The SDK's log: Android's log under the callers' tags.
 */
public class GLog {
    private static final String DEFAULT_TAG = "GreePlatform";

    private static String tag(String tag) {
        // Example: tag(null) gives the default tag, and any other value passes through unchanged.
        return tag == null ? DEFAULT_TAG : tag;
    }

    public static void d(String tag, String msg) {
        Log.d(tag(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag(tag), String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag(tag), String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag(tag), String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag(tag), String.valueOf(msg));
    }

    public static void printStackTrace(String tag, Throwable e) {
        // Logs the exception's text and its stack trace at error level.
        Log.e(tag(tag), String.valueOf(e), e);
    }
}
