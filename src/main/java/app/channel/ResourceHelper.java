package app.channel;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, since the SDK ships no R class of its own.
 */
public class ResourceHelper {

    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
