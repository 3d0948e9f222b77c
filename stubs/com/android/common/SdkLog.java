// Stand-in for the maker's SDK (com.android.common.SdkLog): the SDK's debug log, written to logcat.
package com.android.common;

import android.util.Log;

public class SdkLog {
    private static final String TAG = "SdkLog";
    private static boolean debug = true;

    public static boolean debug() {
        return debug;
    }

    public static void log(String message) {
        if (debug) {
            Log.d(TAG, String.valueOf(message));
        }
    }
}
