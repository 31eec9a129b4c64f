/*
 * Writes debug lines to Logcat under its own QuavizoSDK_Log tag.
 */
package com.quavizo.sdk.utils.logger;

import android.util.Log;

public class SdkLogger {

    private static final String TAG = "QuavizoSDK_Log";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
