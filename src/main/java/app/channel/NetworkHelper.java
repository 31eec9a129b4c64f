/*
 * Static, stateless checks of network connectivity plus a way into the system's wireless settings.
 */
package app.channel;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class NetworkHelper {

    /**
     * False when the connectivity service is unavailable or no network is active; true only once
     * the active network is fully connected, not while it is still connecting.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Opens the system's network settings so the player can turn a connection on.
     */
    public static void openSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
