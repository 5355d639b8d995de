/*
 * Debug messages reach Logcat only while the global switch is on.
 */
package com.symevan.utils;

import android.util.Log;

public class LogUtil {

    /**
     * Volatile, so a setDebug call on one thread is seen by the others.
     */
    private static volatile boolean debug = false;

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
