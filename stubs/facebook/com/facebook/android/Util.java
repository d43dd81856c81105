/* Stand-in for the Facebook SDK's Util: only its log switch, for the stand-in's own lines. */
package com.facebook.android;

import android.util.Log;

public final class Util {

    private static volatile boolean enableLog;

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    static void log(String message) {
        if (enableLog) {
            Log.d("Facebook", message);
        }
    }
}
