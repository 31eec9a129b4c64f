package com.dralelin.sdk.platform;

import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiPayResult;

/**
 * 游戏实现的结果监听: DralelinSdk posts every result to it on the main thread.
 */
public interface AimiSdkResultListener {

    /**
     * 初始化, 登录, 登出等结果 (e.g. 1 init ok, 2 init failed, 4 login ok, 5 login failed)
     */
    void onResult(int code, String msg);

    void onLoginResult(AimiLoginResult result);

    /**
     * 10 success, 11 failure, 20 cancel
     */
    void onPayResult(AimiPayResult result);

    /**
     * 27 switched, 28 the game must call login again, 29 switch failed
     */
    void onSwitchAccountResult(int code, AimiLoginResult result, String msg);
}
