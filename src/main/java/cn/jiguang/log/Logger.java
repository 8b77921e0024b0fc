/*
 * Thin static wrappers that pass tag and message straight to android.util.Log at the matching
 * level, with no level filtering of their own.
 */
package cn.jiguang.log;

import android.util.Log;

/**
 * The library's log, on android.util.Log. A null message is logged as "null".
 */
public final class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    public static void debugAlways(String tag, String msg) {
        // Logs exactly as debug does; the Always variants add no separate level or switch.
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warnAlways(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logThrowable(String tag, String msg, Throwable t) {
        // Error level, with the stack trace of t attached.
        Log.e(tag, String.valueOf(msg), t);
    }
}
