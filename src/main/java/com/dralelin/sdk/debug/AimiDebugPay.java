/*
 * Debug-mode payment module: it keeps the activity it was built with and forwards each pay call,
 * together with that activity, to AimiDebugAdapter.
 */
package com.dralelin.sdk.debug;

import android.app.Activity;
import android.util.Log;

import com.dralelin.sdk.AimiIPay;
import com.dralelin.sdk.base.AimiPayParams;

/**
 * @Description: debug支付, 用于debug模式下调用支付模块.
 */

public class AimiDebugPay implements AimiIPay {

    private Activity mActivity;
    private static final String TAG = "MTZXSDK";

    public AimiDebugPay(Activity activity) {
        mActivity = activity;
        Log.e(TAG, "======生成AimiDebugPay");
    }

    /**
     * 调用SDK支付接口
     * 
     */
    @Override
    public void pay(AimiPayParams params) {
        // Passes the activity stored by the constructor, not one supplied per call.
        AimiDebugAdapter.getInstance().pay(params, mActivity);
    }
}
