/*
 * Shows a draggable orange button over the host activity and, on a tap, opens a dialog with the
 * given username and switch-user and logout buttons that call AimiDebugAdapter. One shared
 * instance holds the button, its layout params and the touch coordinates. init adds the button
 * once. The touch listener moves the button while it is dragged, snaps it to the left or right
 * edge on release, and opens the dialog when the finger barely moved. removeAllWindow detaches the
 * button and clears it so a later init builds a new one.
 */
package com.dralelin.sdk.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralelin.sdk.DralelinSdk;

import java.lang.reflect.Field;

/**
 * @Description: 悬浮窗功能类
 */
public class AimiDebugFloatingWindow {
    /**
     * Created lazily by getInstance with no locking.
     */
    private static AimiDebugFloatingWindow instance = null;
    /**
     * Read once when the instance is built, so the button and every dialog use the activity the
     * SDK returned at that moment.
     */
    private Activity mActivity = DralelinSdk.getInstance().getContext();
    private Button floatBtn;
    private WindowManager.LayoutParams wmParams;
    private static WindowManager wManager;
    /**
     * Display size in pixels, read in initFloatWindowManage; the starting position and the edge
     * snap are derived from it.
     */
    private int screenWidth, screenHeigth;
    private float lastX, lastY;
    /**
     * The in-view pair is relative to the button. The screen pairs are raw coordinates with the
     * status bar height subtracted, and the down pair is where the gesture began.
     */
    private float xInView, yInView, xInScreen, yInScreen, xDownInScreen, yDownInScreen;
    private AlertDialog dialog;
    /**
     * Set once a dialog has been shown, so a drag only tries to dismiss a dialog that exists;
     * cleared by removeAllWindow.
     */
    private boolean hasChild = false;
    /**
     * Filled from getStatusHeight, which yields -1 when its lookup fails; subtracting -1 then adds
     * one pixel to every y.
     */
    private static int statusBarHeight; // 通知栏高度

    protected static AimiDebugFloatingWindow getInstance() {
        if (instance == null) {
            instance = new AimiDebugFloatingWindow();
        }
        return instance;
    }

    /**
     * 初始化悬浮窗
     */
    public void init(final String username) {
        // The null check makes repeated init calls do nothing while a button exists, so a username
        // passed later is ignored until removeAllWindow runs.
        if (floatBtn == null) {
            initFloatWindowManage();
            floatBtn = new Button(mActivity);
            floatBtn.setText("悬浮窗");
            floatBtn.setBackgroundColor(Color.parseColor("#FFA500"));
            floatBtn.setTextColor(Color.WHITE);
            statusBarHeight = getStatusHeight(mActivity);
            floatBtnEvent(username);
            wManager.addView(floatBtn, wmParams);
        }
    }

    /**
     * 初始化悬浮窗管理
     */
    private void initFloatWindowManage() {
        // Uses the activity's own WindowManager, so the button is attached to that activity's
        // window.
        wManager = mActivity.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeigth = metrics.heightPixels;

        wmParams = new WindowManager.LayoutParams();
        wmParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE leaves key input with the activity beneath while the button still
        // gets touches.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Starts at the right edge, one third of the way down; on a 1080x2340 display the first
        // position is x=1080, y=780.
        wmParams.x = screenWidth;
        wmParams.y = screenHeigth / 3;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * 处理悬浮窗事件
     */
    private void floatBtnEvent(final String username) {
        floatBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getX/getY are relative to the button, so they stay near the grab point while the
                // window follows the finger.
                xInView = event.getX();
                yInView = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The grab point inside the button; during a drag the button's corner is
                        // placed this far from the finger.
                        lastX = xInView;
                        lastY = yInView;
                        // 获取初始位置
                        xDownInScreen = event.getRawX();
                        // The status bar height is subtracted here and in ACTION_MOVE, and the
                        // result minus the grab offset becomes wmParams.y.
                        yDownInScreen = event.getRawY() - statusBarHeight;
                        xInScreen = event.getRawX();
                        yInScreen = event.getRawY() - statusBarHeight;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        xInScreen = event.getRawX();
                        yInScreen = event.getRawY() - statusBarHeight;
                        // 如果移动一点，则取消弹出框
                        if (xInScreen != xDownInScreen && yInScreen != yDownInScreen && hasChild) {
                            dialog.dismiss();
                        }
                        // 手指移动的时候更新小悬浮窗的位置
                        if (xInView - lastX > 5 || yInView - lastY > 5 || xInView - lastX < -5
                                || yInView - lastY < -5) {
                            wmParams.x = (int) (xInScreen - lastX);
                            wmParams.y = (int) (yInScreen - lastY);
                        }
                        updateViewPosition();
                        break;
                    case MotionEvent.ACTION_UP:
                        // 根据当前位置来判断悬浮窗在左右边移动
                        if (xInScreen < screenWidth / 2) {
                            wmParams.x = 0;
                        } else {
                            wmParams.x = screenWidth;
                        }
                        updateViewPosition();
                        // 如果抬手位置与按下位置很近，则弹出弹出框，否则不弹出
                        if (Math.abs(xInScreen - xDownInScreen) < 5 && Math.abs(yInScreen - yDownInScreen) < 5) {
                            // 弹出切换账号框
                            openBigWindow(username);
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the Button's own touch handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * 点击悬浮窗展开的布局
     */
    private void openBigWindow(final String username) {
        // 用布局把弹出框包裹起来
        LinearLayout linearLayout = new LinearLayout(mActivity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setPadding(20, 20, 20, 20);
        params.rightMargin = 500;
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(mActivity);
        tv.setText("用户：" + username);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 0, 0, 20);
        linearLayout.addView(tv);
        Button switchButton = new Button(mActivity);
        switchButton.setText("切换用户");
        // The fixed ids 101 and 102 let one click listener tell the buttons apart and let
        // findViewById below find them.
        switchButton.setId(101);
        linearLayout.addView(switchButton);
        Button logoutButton = new Button(mActivity);
        logoutButton.setText("注销登录");
        logoutButton.setId(102);
        linearLayout.addView(logoutButton);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(linearLayout);
        builder.setCancelable(true);
        // Each open builds a new dialog and overwrites the field, so later dismiss calls act on
        // the newest one.
        dialog = builder.create();
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case 101:
                        // 切换账号
                        AimiDebugAdapter.getInstance().switchUser(mActivity);
                        dialog.dismiss();
                        break;
                    case 102:
                        // 注销登录
                        AimiDebugAdapter.getInstance().logout(mActivity);
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        linearLayout.findViewById(101).setOnClickListener(clickListener);
        linearLayout.findViewById(102).setOnClickListener(clickListener);
        dialog.show();
        // Set after show so the next drag can dismiss this dialog.
        hasChild = true;
    }

    /**
     * 刷新悬浮窗视图的位置
     */
    private void updateViewPosition() {
        wManager.updateViewLayout(floatBtn, wmParams);
    }

    /**
     * 暂时隐藏悬浮窗
     */
    protected final void hideFloatWindow() {
        // Only hides the view; it stays attached with its position, and this class never makes it
        // visible again.
        floatBtn.setVisibility(View.GONE);
    }

    /**
     * 删除所有悬浮窗
     */
    protected final void removeAllWindow() {
        // removeView expects floatBtn to be attached, so call this only after init; nulling it
        // lets init build a fresh button.
        wManager.removeView(floatBtn);
        floatBtn = null;
        hasChild = false;
    }

    /**
     * 获取系统状态栏高度
     */
    public static int getStatusHeight(Context context) {
        int statusHeight = -1;
        try {
            // Reads the status_bar_height resource id by reflection from the platform's internal
            // dimension class, then converts it to pixels. Any failure is printed and -1 is
            // returned.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object obj = clazz.newInstance();
            Field field = clazz.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(obj).toString());
            statusHeight = context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }
}
