package com.dralelin.sdk.platform;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Application calls that DralelinSdk forwards to the type-3 plug-in.
 */
public interface AimiIApplicationListener {

    void onApplicationCreate(Application application);

    void onApplicationAttachBaseContext(Context context);

    void onApplicationConfigurationChanged(Configuration newConfig);

    void onTerminate();
}
