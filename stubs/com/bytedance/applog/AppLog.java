// Stand-in for the analytics SDK (AppLog): keeps the config it is started with and the started flag.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {
    private static final AppLog instance = new AppLog();
    private static InitConfig config;
    private static boolean started;

    private AppLog() {
    }

    public static AppLog getInstance() {
        return instance;
    }

    /**
     * Only keeps the config; the context is ignored here, unlike the SDK's init, which uses it.
     */
    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
    }

    public static void start() {
        started = true;
        String message = "AppLog started: " + config;
        Log.d("AppLog", message);
        if (config != null && config.getLogger() != null) {
            config.getLogger().log(message, null);
        }
    }

    public static InitConfig getConfig() {
        return config;
    }

    public static boolean isStarted() {
        return started;
    }
}
