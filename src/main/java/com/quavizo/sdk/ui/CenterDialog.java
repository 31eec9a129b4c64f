package com.quavizo.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * A dialog showing the given view at the given size and gravity.
 */
public class CenterDialog extends Dialog {

    public CenterDialog(Context context, View view, int width, int height, int gravity) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        Window window = getWindow();
        window.setLayout(width, height);
        window.setGravity(gravity);
    }
}
