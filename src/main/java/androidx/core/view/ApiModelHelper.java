/*
 * Wraps two framework constructors, PrecomputedText parameter builders and display cutouts, in one
 * static call each.
 */
package androidx.core.view;

import android.graphics.Rect;
import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.DisplayCutout;

import java.util.List;

/**
 * Helpers that construct framework objects introduced in newer API levels.
 */
public final class ApiModelHelper {

    /**
     * Each call returns a fresh builder around the given paint.
     */
    public static PrecomputedText.Params.Builder createParamsBuilder(android.text.TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    /**
     * The raw List is passed on unchecked, as the bounding rectangles.
     */
    public static DisplayCutout createDisplayCutout(Rect safeInsets, List boundingRects){
        return new DisplayCutout(safeInsets, boundingRects);
    }

}
