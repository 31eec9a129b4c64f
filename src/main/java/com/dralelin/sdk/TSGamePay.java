/*
 * Pay module for the TSGame channel that hands each payment request, together with the activity
 * given at construction, to TSGameSDKAdapter.
 */
package com.dralelin.sdk;

import android.app.Activity;

import com.dralelin.sdk.base.AimiPayParams;

public class TSGamePay implements AimiIPay{

    private Activity context;
    public TSGamePay(Activity context){
        this.context=context;
    }

    @Override
    public void pay(AimiPayParams info) {
        TSGameSDKAdapter.getInstance().toSdkPay(info, context);
    }
}
