/*
 * Writes debug lines to Logcat under the QuavizoSDK tag.
 */
package com.quavizo.sdk.utils.logger;

import android.util.Log;

public class Logger {

    private static final String TAG = "QuavizoSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
