package com.dralelin.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AimiMetaDataUtils {

    /**
     * An application meta-data value from the manifest as a string (aapt stores "1001" as a
     * number, so the value is read untyped); null when it is not set.
     */
    public static String getApplicationMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || info.metaData.get(key) == null) {
                return null;
            }
            return String.valueOf(info.metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MTZXSDK", "meta-data " + key + " not found", e);
            return null;
        }
    }
}
