/*
 * Wraps android.util.Log with one global threshold. Each method passes its message on only when
 * LOG_LEVEL is at or below that method's priority, so raising LOG_LEVEL silences the lower levels
 * across the library.
 */
package obverix.util;

import android.util.Log;

/**
 * Logging for the library. Messages below LOG_LEVEL (an android.util.Log priority) are dropped;
 * the rest go to android.util.Log.
 */
public class OMLog {
    /**
     * Public and mutable, and read on every call; for example, setting Log.WARN drops v, d and i
     * while w and e still log.
     */
    public static int LOG_LEVEL = Log.INFO;

    public static void v(String tag, String msg) {
        if (LOG_LEVEL <= Log.VERBOSE) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (LOG_LEVEL <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        if (LOG_LEVEL <= Log.DEBUG) Log.d(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        if (LOG_LEVEL <= Log.INFO) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (LOG_LEVEL <= Log.WARN) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (LOG_LEVEL <= Log.WARN) Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        if (LOG_LEVEL <= Log.ERROR) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (LOG_LEVEL <= Log.ERROR) Log.e(tag, msg, t);
    }
}
