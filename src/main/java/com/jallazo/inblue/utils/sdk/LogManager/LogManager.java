package com.jallazo.inblue.utils.sdk.LogManager;

import android.content.Context;
import android.util.Log;

/**
 * Logging of the InBlue layers: each enabled level goes to android.util.Log under the caller's tag
 * (the MIB SDK reads these lines back from logcat by tag).
 */
public class LogManager {

    public static boolean isLogEnabled = false;

    private static boolean debugEnabled = true;
    private static boolean infoEnabled = true;
    private static boolean warningEnabled = true;
    private static boolean errorEnabled = true;
    private static boolean verboseEnabled = true;

    public static void init(Context context, boolean enableLog) {
        isLogEnabled = enableLog;
    }

    public static void setConfiguation(boolean debug, boolean info, boolean warning, boolean error, boolean verbose) {
        debugEnabled = debug;
        infoEnabled = info;
        warningEnabled = warning;
        errorEnabled = error;
        verboseEnabled = verbose;
    }

    public static void d(String tag, String message) {
        if (isLogEnabled && debugEnabled) Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        if (isLogEnabled && infoEnabled) Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        if (isLogEnabled && warningEnabled) Log.w(tag, String.valueOf(message));
    }

    public static void v(String tag, String message) {
        if (isLogEnabled && verboseEnabled) Log.v(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        if (isLogEnabled && errorEnabled) Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (isLogEnabled && errorEnabled) Log.e(tag, String.valueOf(message), throwable);
    }
}
