/*
 * Checks under Robolectric that ApiModelHelper's builders return usable framework objects: Params
 * that keep the given paint, and a DisplayCutout that reports the insets and bounding rects it was
 * built from.
 */
package androidx.core.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.DisplayCutout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApiModelHelperTest {

    @Test
    public void buildersReturnWorkingFrameworkObjects() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(21f);
        PrecomputedText.Params params = ApiModelHelper.createParamsBuilder(paint).build();
        assertEquals(21f, params.getTextPaint().getTextSize(), 0f);

        // Only the top inset is set, an 80 px band, with the cutout 280 px wide from x 400 to 680.
        Rect safe = new Rect(0, 80, 0, 0);
        Rect bound = new Rect(400, 0, 680, 80);
        DisplayCutout cutout = ApiModelHelper.createDisplayCutout(safe, Collections.singletonList(bound));
        assertEquals(80, cutout.getSafeInsetTop());
        assertEquals(Collections.singletonList(bound), cutout.getBoundingRects());
    }
}
