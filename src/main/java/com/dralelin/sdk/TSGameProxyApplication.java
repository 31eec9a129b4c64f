/*
 * Application subclass that implements the SDK application listener by calling the matching
 * Application superclass method for each callback and logging it under DralelinSdk.TAG.
 */
package com.dralelin.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.dralelin.sdk.platform.AimiIApplicationListener;

public class TSGameProxyApplication extends Application implements AimiIApplicationListener{

    /**
     * The application argument is ignored; super.onCreate runs on this instance.
     */
    @Override
    public void onApplicationCreate(Application application) {
        super.onCreate();
        Log.e(DralelinSdk.TAG,"onApplicationCreate====");

    }


    @Override
    public void onApplicationAttachBaseContext(Context context) {
        // Attaches the given context as this instance's own base context.
        super.attachBaseContext(context);
        Log.e(DralelinSdk.TAG,"attachBaseContext====");

    }

    @Override
    public void onApplicationConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(DralelinSdk.TAG,"onConfigurationChanged====");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.e(DralelinSdk.TAG,"onTerminate====");
    }
}
