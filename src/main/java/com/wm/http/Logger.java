package com.wm.http;

import android.util.Log;

/**
 * Debug logging of the http layer and the screens.
 */
public class Logger {

    private static final String TAG = "Logger";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Logs the whole trace at error level under the fixed Logger tag, whatever tag the caller used
     * elsewhere.
     */
    public static void printStackTrace(Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
