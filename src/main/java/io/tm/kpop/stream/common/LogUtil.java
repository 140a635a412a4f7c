package io.tm.kpop.stream.common;

import android.util.Log;

import io.tm.kpop.stream.BuildConfig;

/**
 * Debug logging; nothing is written unless the build is a debug build.
 */
public class LogUtil {
    public static final boolean DEBUG_MODE = BuildConfig.DEBUG;
    private static final String TAG = "KPOP_STREAM";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // String.valueOf keeps a null message (e.g. from getMessage()) from throwing.
        if (DEBUG_MODE) Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, Throwable t) {
        if (DEBUG_MODE) Log.d(tag, String.valueOf(t), t);
    }
}
