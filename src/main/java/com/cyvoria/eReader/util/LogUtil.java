package com.cyvoria.eReader.util;

import android.util.Log;

import com.cyvoria.eReader.BuildConfig;
import com.cyvoria.eReader.BuildFlag;

/**
 * The app's log helper. Debug, info, verbose and warning lines are written only while logging is
 * open: openLog here (on in debug builds) or BuildFlag.openLog, which the search box's
 * "print log" command switches at run time. Errors are always written.
 */
public class LogUtil {

    private static final String DEFAULT_TAG = "eReader";

    public static boolean openLog = BuildConfig.DEBUG;

    private static boolean isOpen() {
        return openLog || BuildFlag.openLog;
    }

    public static void v(String tag, String msg) {
        if (isOpen()) Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (isOpen()) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (isOpen()) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (isOpen()) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
