package app.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ChannelHelper {

    /**
     * The promotion channel (tgid) the app was packaged for: the manifest meta-data "tgid", or null
     * when there is none.
     */
    public static String getTgid(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || metaData.get("tgid") == null) {
                return null;
            }
            return String.valueOf(metaData.get("tgid"));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
