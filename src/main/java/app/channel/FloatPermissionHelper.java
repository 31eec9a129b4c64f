package app.channel;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class FloatPermissionHelper {

    /**
     * Whether the app may draw over other apps; below Android M that needs no grant.
     */
    public static boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }
}
