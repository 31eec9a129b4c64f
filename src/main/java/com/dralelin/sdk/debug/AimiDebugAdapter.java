package com.dralelin.sdk.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.dralelin.sdk.AimiSdkAccount;
import com.dralelin.sdk.DralelinSdk;
import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiPayParams;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.platform.AimiSdkResultListener;
import com.dralelin.sdk.utils.AimiMD5Util;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: debug模式 (no aimi_plugin_config.xml): plays the channel with plain dialogs. A test
 * account name is logged in through the gate, the floating window offers switching and logout,
 * pay lets the tester pick the result.
 */
public class AimiDebugAdapter {

    private static final String TAG = "MTZXSDK";

    private static AimiDebugAdapter instance;

    /**
     * Whether the floating window is on screen, so logout only removes one that was added.
     */
    private boolean floatShown = false;

    public static AimiDebugAdapter getInstance() {
        if (instance == null) {
            instance = new AimiDebugAdapter();
        }
        return instance;
    }

    /**
     * Set as DralelinSdk's debug listener before each gate login: a login or switch that the gate
     * accepts puts the floating window up for that user.
     */
    private final AimiSdkResultListener debugListener = new AimiSdkResultListener() {
        @Override
        public void onResult(int code, String msg) {
        }

        @Override
        public void onLoginResult(AimiLoginResult result) {
            showFloat(result.getUsername());
        }

        @Override
        public void onPayResult(AimiPayResult result) {
        }

        @Override
        public void onSwitchAccountResult(int code, AimiLoginResult result, String msg) {
            if (code == 27) {
                showFloat(result.getUsername());
            }
        }
    };

    public void login(Activity activity) {
        askAccount(activity, "login");
    }

    /**
     * Asks for another test account and logs it in as "switch_login" (27 on success, 29 on
     * failure through onSwitchAccountResult).
     */
    public void switchUser(Activity activity) {
        askAccount(activity, "switch_login");
    }

    /**
     * 输入测试账号, then the gate login; the token is the MD5 of the name. An empty name goes
     * to the gate too, which refuses it.
     */
    private void askAccount(final Activity activity, final String type) {
        final EditText input = new EditText(activity);
        input.setHint("测试账号");
        new AlertDialog.Builder(activity)
                .setTitle("调试登录")
                .setMessage("请输入测试账号")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String username = input.getText().toString().trim();
                        Map<String, String> map = new HashMap<>();
                        map.put("username", username);
                        map.put("token", AimiMD5Util.getMD5String(username));
                        DralelinSdk.getInstance().setDebugListener(debugListener);
                        AimiSdkAccount.getInstance().getSDKLoginApi(map, activity, type);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showFloat(String username) {
        removeFloat();
        AimiDebugFloatingWindow.getInstance().init(username);
        floatShown = true;
    }

    private void removeFloat() {
        if (floatShown) {
            AimiDebugFloatingWindow.getInstance().removeAllWindow();
            floatShown = false;
        }
    }

    /**
     * 注销登录: removes the floating window and reports logout (8).
     */
    public void logout(Activity activity) {
        removeFloat();
        DralelinSdk.getInstance().onResult(8, "登出成功");
    }

    /**
     * Asks first; leaving ends the game as TSGameSDKAdapter.exit does.
     */
    public void exit(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("退出游戏")
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 显示条约 of the debug mode.
     */
    public void onProtocol(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("用户协议")
                .setMessage("调试模式：测试账号只用于接入调试，登录和支付都不产生真实交易。")
                .setPositiveButton("同意", null)
                .show();
    }

    /**
     * No channel to tell: AimiSdkAccount itself reports the role to the gate.
     */
    public void submitData(AimiRoleData data, Activity activity) {
        Log.i(TAG, "debug submitData roleType=" + data.getRoleType() + " roleName=" + data.getRoleName());
    }

    /**
     * 模拟支付: the tester picks success (10, with the order id), failure (11) or cancel (20).
     */
    public void pay(final AimiPayParams params, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("调试支付")
                .setMessage("商品：" + params.getProductname() + "\n金额：" + params.getAmount()
                        + "\n订单号：" + params.getOrderid())
                .setCancelable(false)
                .setPositiveButton("支付成功", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AimiPayResult result = new AimiPayResult(10, "支付成功");
                        result.setExternalTradeNo(params.getOrderid());
                        DralelinSdk.getInstance().onPayResult(result);
                    }
                })
                .setNegativeButton("支付失败", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DralelinSdk.getInstance().onPayResult(new AimiPayResult(11, "支付失败"));
                    }
                })
                .setNeutralButton("取消支付", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DralelinSdk.getInstance().onPayResult(new AimiPayResult(20, "支付取消"));
                    }
                })
                .show();
    }
}
