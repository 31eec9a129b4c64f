/*
 * Activity listener for the TSGame channel that forwards lifecycle events to the quavizo SDK.
 * Pause and resume report statistics, and resume also creates and shows or destroys the float
 * window according to SDKModel. Stop hides the float, and back press routes to the adapter's exit
 * flow; the remaining callbacks are empty or only log.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.dralelin.sdk.platform.AimiIActivityListener;
import com.quavizo.sdk.model.SDKModel;
import com.quavizo.sdk.platform.TsGameSDKApi;
import com.quavizo.sdk.ui.FloatWindowManager;

public class TSGameActivityListener implements AimiIActivityListener {

    private Activity mactivity;

    @Override
    public void onPause(Activity activity) {

        TsGameSDKApi.getInstance().onStatPause(activity);
    }

    @Override
    public void onResume(Activity activity) {

        // Float handling is skipped until the quavizo SDK reports init, but the statistics resume
        // below runs either way.
        if(SDKModel.getInstance().isInit()) {

            // With the float flag on, createFloat runs before showFloat on each resume; with it
            // off, any existing float is destroyed.
            if(SDKModel.getInstance().isIsShowFloat()){
                FloatWindowManager.getInstance(activity).createFloat();
                FloatWindowManager.getInstance(activity).showFloat();

            }else {

                FloatWindowManager.getInstance(activity).destroyFloat(activity);
            }

        }

        TsGameSDKApi.getInstance().onStatResume(activity);

    }

    @Override
    public void onNewIntent(Intent intent, Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {


        // Only hides the float; the next resume recreates or destroys it.
        if(SDKModel.getInstance().isInit())
            FloatWindowManager.getInstance(activity).hideFloat();
    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onCreate(Bundle bundle, Activity activity) {
        Log.e(DralelinSdk.TAG,"接入 onCreate====");

        mactivity=activity;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {

    }

    @Override
    public void onBackPressed(Activity activity) {
        // A back press is treated as an exit request through the adapter.
        TSGameSDKAdapter.getInstance().exit(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {

    }

    @Override
    public void onStart(Activity activity) {

        Log.e(DralelinSdk.TAG,"接入 onStart====");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }




}
