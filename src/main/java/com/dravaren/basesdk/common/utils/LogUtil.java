package com.dravaren.basesdk.common.utils;

import android.util.Log;

/**
 * Log wrapper of the SDK (com.dravaren.vtbrsdk.utils.LogUtil is the same). Each message is
 * prefixed with the calling method and line, so LogUtil.d(TAG, "") still says where it came from.
 */
public class LogUtil {
    private static volatile boolean sInited;

    public static void init() {
        if (!sInited) {
            sInited = true;
            Log.i("LogUtil", "SDK log started");
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, where() + msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, where() + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, where() + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, where() + msg);
    }

    private static String where() {
        // [0] is this method, [1] the d/i/w/e wrapper, [2] its caller.
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length < 3) {
            return "";
        }
        return "[" + trace[2].getMethodName() + ":" + trace[2].getLineNumber() + "] ";
    }
}
