/*
 * Wraps android.util.Log so that a call writes only when logging is not disabled and the message
 * priority is at least level; otherwise it returns 0. With level fixed at WARN and no setter here,
 * d and i never write, while e and w do until disable is called.
 */
package com.obbelia.android;

import android.util.Log;

final class AppLog {

    private static boolean disabled = false;
    private static int level = Log.WARN;

    /**
     * One-way switch: nothing here sets disabled back to false.
     */
    static void disable() {
        disabled = true;
    }

    /**
     * Asks the platform about DEBUG for tag directly and ignores both disabled and level, so it
     * can return true while d drops messages.
     */
    static boolean isLoggable(String tag) {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    static int d(String tag, String msg, Throwable tr) {
        if (!disabled && level <= Log.DEBUG) {
            return Log.d(tag, msg, tr);
        }
        return 0;
    }

    static int d(String tag, String msg) {
        if (!disabled && level <= Log.DEBUG) {
            return Log.d(tag, msg);
        }
        return 0;
    }

    static int e(String tag, String msg, Throwable tr) {
        if (!disabled && level <= Log.ERROR) {
            return Log.e(tag, msg, tr);
        }
        return 0;
    }

    static int e(String tag, String msg) {
        if (!disabled && level <= Log.ERROR) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    static int i(String tag, String msg) {
        if (!disabled && level <= Log.INFO) {
            return Log.i(tag, msg);
        }
        return 0;
    }

    static int w(String tag, String msg) {
        if (!disabled && level <= Log.WARN) {
            return Log.w(tag, msg);
        }
        return 0;
    }
}
