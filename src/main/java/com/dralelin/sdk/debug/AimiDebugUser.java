/*
 * Debug-mode account module. Login, logout, account switch, exit, role data and protocol calls are
 * forwarded to AimiDebugAdapter. The bind-account, float-window, login-result and pause hooks do
 * nothing. isFuncitonSupport reports only the six names in supportedMethods.
 */
package com.dralelin.sdk.debug;

import android.app.Activity;
import android.util.Log;

import com.dralelin.sdk.AimiIAccount;
import com.dralelin.sdk.DralelinSdk;
import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.utils.AimiArrays;
import com.dralelin.sdk.utils.AimiStringUtils;

/**
 * @Description: debug用户模块, 用于debug模式下调用用户模块.
 */

public class AimiDebugUser implements AimiIAccount {

    private Activity mActivity;
    private static final String TAG = "MTZXSDK";
    /**
     * Names checked by isFuncitonSupport; the no-op hooks are absent, so asking about them returns
     * false.
     */
    private String[] supportedMethods = { "login", "exit", "logout", "onProtocol", "submitData", "accountSwitch" };

    public AimiDebugUser(Activity activity) {
        mActivity = activity;
        Log.e(TAG, "======生成AimiDebugUser");
        // Building this object reports init success with code 1 to the SDK straight away; no
        // separate init call is needed.
        DralelinSdk.getInstance().onResult(1, "初始化成功");
    }

    /**
     * 调用SDK注册登录接口
     * 
     */
    @Override
    public void login() {
        Log.i(TAG, "接入登录成功");
        // Uses the activity stored by the constructor.
        AimiDebugAdapter.getInstance().login(mActivity);
    }

    /**
     * 调用SDK登出接口
     * 
     * @param activity
     *            当前Activity
     */
    @Override
    public void logout(Activity activity) {
        Log.i(TAG, "接入登出成功");
        // Ignores the activity argument and passes the stored one, while accountSwitch, exit,
        // submitData and onProtocol pass the caller's activity.
        AimiDebugAdapter.getInstance().logout(mActivity);
    }

    /**
     * 调用SDK切换账号
     * 
     * @param activity
     *            当前Activity
     */
    @Override
    public void accountSwitch(Activity activity) {
        AimiDebugAdapter.getInstance().switchUser(activity);
    }

    /**
     * 退出游戏
     * 
     * @param activity 当前Activity
     */
    @Override
    public void exit(Activity activity) {
        AimiDebugAdapter.getInstance().exit(activity);
    }

    /**
     * 显示绑定账号窗口
     * 
     * @param activity 当前Activity
     */
    @Override
    public void showBindAccount(Activity activity) {
    }

    /**
     * 显示悬浮窗
     * 
     * @param activity 当前activity
     */
    @Override
    public void showFloatWindow(Activity activity) {
    }

    /**
     * 隐藏悬浮窗
     * 
     * @param activity 当前activity
     */
    @Override
    public void hideFloatWindow(Activity activity) {
    }

    /**
     * 销毁悬浮窗
     * 
     * @param activity 当前activity
     */
    @Override
    public void destoryFloatWindow(Activity activity) {
    }

    /**
     * 设置登录结果
     * 
     */
    @Override
    public void setLoginResult(AimiLoginResult loginResult) {
    }

    /**
     * 回传角色上报数据
     * 
     * @param data
     *            角色上报数据
     */
    @Override
    public void submitData(AimiRoleData data, Activity activity) {
        AimiDebugAdapter.getInstance().submitData(data, activity);
    }

    /**
     * 是否支持相关功能
     * 
     * @param method 参见 AimiIAccount
     * @return 是否支持
     */
    @Override
    public boolean isFuncitonSupport(String method) {
        // Names that AimiStringUtils treats as empty return false before the lookup.
        if (AimiStringUtils.isEmpty(method)) {
            return false;
        }

        // Support is decided by AimiArrays.contain against the six names above.
        return AimiArrays.contain(supportedMethods, method);
    }

    /**
     * 显示条约
     * 
     * @param activity 当前activity
     */
    @Override
    public void onProtocol(Activity activity) {
        AimiDebugAdapter.getInstance().onProtocol(activity);
    }

    @Override
    public void pause(Activity context){
        // DO NOTHING.
    }
}
