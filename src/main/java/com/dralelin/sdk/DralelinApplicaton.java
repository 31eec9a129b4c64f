/*
 * Application subclass that keeps a static reference to itself and forwards its lifecycle
 * callbacks to DralelinSdk. Each override calls super first, then the matching SDK method.
 */
package com.dralelin.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class DralelinApplicaton extends Application {
    public static DralelinApplicaton mlt;
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before onAppCreate so SDK code calling getInstance during that call gets this
        // object; until then getInstance returns null.
        mlt = this;
        DralelinSdk.getInstance().onAppCreate(this);
    }


    public static DralelinApplicaton getInstance() {
        return mlt;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so getInstance still returns null during this call.
        DralelinSdk.getInstance().onAppAttachBaseContext(this, base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DralelinSdk.getInstance().onAppConfigurationChanged(this, newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        DralelinSdk.getInstance().onTerminate();
    }

    /**
     * Compares the package name with the current process name; if the lookup throws, it answers
     * true.
     */
    private boolean isMainProcess(Context context) {

        try {
            String packageName = context.getPackageName();
            String currentProcessName = getCurrentProcessName(context);

            return packageName.equals(currentProcessName);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private String getCurrentProcessName(Context context) {
        int currentPid = android.os.Process.myPid();
        // If no running process matches this pid, the name stays empty and isMainProcess returns
        // false.
        String processName = "";

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // A null process list would throw here, and isMainProcess's catch would then answer true.
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.pid == currentPid) {
                processName = processInfo.processName;
            }
        }
        return processName;
    }
}
