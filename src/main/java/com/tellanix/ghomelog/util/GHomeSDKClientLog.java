/*
 * Forwards debug, info, warning and error messages to android.util.Log, but only while
 * GHomeSDKLog.isDebug() returns true; otherwise each call does nothing.
 */
package com.tellanix.ghomelog.util;

import android.util.Log;

import com.tellanix.ghomelog.GHomeSDKLog;

/**
 * SDK自身的日志, 只在debug打开时输出
 */
public class GHomeSDKClientLog {

    public static void d(String tag, String msg) {
        // The flag is read on every call, so turning debug on later affects messages from then on.
        if (GHomeSDKLog.isDebug()) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (GHomeSDKLog.isDebug()) {
            Log.i(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (GHomeSDKLog.isDebug()) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (GHomeSDKLog.isDebug()) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (GHomeSDKLog.isDebug()) {
            Log.e(tag, msg, tr);
        }
    }
}
