/*
 * Keeps one round button in a single process-wide instance and adds it as an application window
 * over the bound activity, through that activity's WindowManager. getInstance rebinds the context
 * only while no button exists, and createFloat builds and adds the button once. showFloat and
 * hideFloat only toggle its visibility and do nothing before it exists. destroyFloat removes the
 * button and clears floatView, so a later getInstance can bind another activity and createFloat
 * can add a new button there.
 */
package com.quavizo.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.channel.DisplayHelper;

import com.quavizo.sdk.model.SDKModel;

/**
 * The channel's float button over the game's activity. Tapping it opens the user-centre page.
 * It is bound to the activity it was created over; until it exists, each getInstance takes the
 * caller's activity.
 */
public class FloatWindowManager {

    private static FloatWindowManager instance;
    private Context context;
    private TextView floatView;

    public static FloatWindowManager getInstance(Context context) {
        if (instance == null) {
            instance = new FloatWindowManager();
        }
        // While the button exists the context is kept, since the click handler reads this field at
        // tap time.
        if (instance.floatView == null) {
            instance.context = context;
        }
        return instance;
    }

    private FloatWindowManager() {
    }

    /**
     * Adds the button to the activity's window, once.
     */
    public void createFloat() {
        if (floatView != null) {
            return;
        }
        int size = DisplayHelper.toPx(context, 48.0F);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor("#FF8C00"));
        floatView = new TextView(context);
        floatView.setText("用户");
        floatView.setTextColor(Color.WHITE);
        floatView.setGravity(Gravity.CENTER);
        floatView.setBackground(background);
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound context has to be an Activity, or this cast fails on the first tap.
                LoginWebActivity.goToWebActivity((Activity) context,
                        SDKModel.getInstance().getSDKInfo().getUserCenterUrl(), 0,
                        SDKModel.getInstance().getSDKInfo().getKefuInfo(), null);
            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so key events keep going to the game's window below.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = size;
        params.height = size;
        params.x = 0;
        // On a display 1920 px high, y is 640, so the button sits at the left edge a third of the
        // way down.
        params.y = context.getResources().getDisplayMetrics().heightPixels / 3;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(floatView, params);
    }

    public void showFloat() {
        if (floatView != null) {
            floatView.setVisibility(View.VISIBLE);
        }
    }

    public void hideFloat() {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
        }
    }

    public void destroyFloat(Activity activity) {
        if (floatView != null) {
            ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).removeView(floatView);
            floatView = null;
        }
    }
}
