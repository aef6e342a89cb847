/*
 * Static wrappers over android.util.Log, one per level, that pass the tag, message and throwable
 * through unchanged.
 */
package com.talrinex.zplayad.core;

import android.util.Log;

/**
 * SDK日志，输出到android.util.Log
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
