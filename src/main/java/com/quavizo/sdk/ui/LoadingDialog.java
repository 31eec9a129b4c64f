/*
 * Builds the dialog entirely in code: a horizontal row padded by 16 dp, holding a ProgressBar and
 * a white TextView on mostly opaque black. setMessage only replaces that text, so one dialog can
 * be shown again with a new message.
 */
package com.quavizo.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.channel.DisplayHelper;

/**
 * A spinner with a line of text that the web screen shows while a page loads.
 */
public class LoadingDialog extends Dialog {

    private TextView messageText;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = DisplayHelper.toPx(context, 16.0F);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.parseColor("#CC000000"));
        layout.addView(new ProgressBar(context));
        messageText = new TextView(context);
        messageText.setTextColor(Color.WHITE);
        messageText.setPadding(padding, 0, 0, 0);
        layout.addView(messageText);
        setContentView(layout);
        // A transparent window background hides the default dialog frame, so only the dark row
        // shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Taps outside do not close it, while cancelable keeps its default.
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }
}
