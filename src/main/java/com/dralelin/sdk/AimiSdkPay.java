/*
 * Validates a payment request, then either creates an order through AimiProxy or hands the
 * parameters to the pay plugin. Each rejected request is reported through DralelinSdk.onPayResult
 * with code 11 and returns before any order or plugin call. init must run first so iPay holds the
 * plugin built by AimiReflectFactory.
 */
package com.dralelin.sdk;

import android.util.Log;

import com.dralelin.sdk.base.AimiPayParams;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.utils.AimiStringUtils;

public class AimiSdkPay {

    private static AimiSdkPay aimiSdkPay;

    private AimiIPay iPay;

    private String TAG = "MTZXSDK";
    /**
     * true by default; setNeedOrder(false) makes pay skip AimiProxy and call the plugin directly.
     */
    private Boolean needOrder = true;



    public static AimiSdkPay getInstance() {
        if (aimiSdkPay==null) {
            aimiSdkPay = new AimiSdkPay();
        }
        return aimiSdkPay;
    }

    public void init(){
        iPay = (AimiIPay) AimiReflectFactory.getInstance().initComponent(DralelinSdk.TYPE_PAY);
    }

    public void setNeedOrder(Boolean need) {
        needOrder = need;
    }

    public void pay(final AimiPayParams payParams) {
        if (payParams==null) {
            Log.e(TAG,"payParams is empty");
            DralelinSdk.getInstance().onPayResult(new AimiPayResult(11,
                    "支付参数不能为空"));
            return;
        }

        // Being logged in is judged only by DralelinSdk holding a login result.
        if (DralelinSdk.getInstance().getLoginResult()==null) {
            Log.e(TAG,"cuid is empty");
            DralelinSdk.getInstance().onPayResult(new AimiPayResult(11,
                            "用户必须登陆才能支付"));
            return;
        }

        if (AimiStringUtils.isEmpty(payParams.getAmount())) {
            DralelinSdk.getInstance().onPayResult(
                    new AimiPayResult(11,
                            "支付金额不能为空"));
            return;
        }

        double money;
        try{
            // e.g. "6.00" parses to 6.0, "abc" goes to the catch, and "0" or "-1" parse but fail
            // the next check.
            money = Double.parseDouble(payParams.getAmount());
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            DralelinSdk.getInstance().onPayResult(
                    new AimiPayResult(11,
                            "支付金额必须为数字"));
            return;
        }

        if (money<=0) {
            Log.e(TAG,"money <=0");
            DralelinSdk.getInstance().onPayResult(
                    new AimiPayResult(11,
                            "支付金额必须大于0"));
            return;
        }

        String gateUrl = DralelinSdk.getInstance().getSDKVersionInfo().gateUrl;
        if (AimiStringUtils.isEmpty(gateUrl)) {
            Log.e(TAG,"gateUrl is null");
            DralelinSdk.getInstance().onPayResult(new AimiPayResult(11,
                    "支付金额必须大于0"));
            return;
        }

        // The order path passes the last role from AimiSdkAccount, null if submitData never ran,
        // together with iPay so AimiProxy can continue the payment; otherwise the plugin's pay is
        // posted to the main thread.
        if (needOrder) {
            AimiProxy.getInstance().getOrderAndPay(AimiSdkAccount.getInstance().getRoleData(),
                    DralelinSdk.getInstance().getContext(), payParams, gateUrl, iPay);
        }else {
            DralelinSdk.getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    iPay.pay(payParams);
                }
            });
        }
    }

}
