package androidx.multidex;

import android.content.Context;

/**
 * Stand-in for androidx.multidex (Google's package isn't served here). On API 21 and later the
 * platform itself loads an app's secondary dex files, so there is nothing to install.
 */
public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
