package app.channel;

import android.content.Context;

public class DisplayHelper {

    /**
     * dp to whole pixels for the screen's density, rounded to the nearest pixel.
     */
    public static int toPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }
}
