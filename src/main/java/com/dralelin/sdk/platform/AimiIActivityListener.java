/*
 * Declares the lifecycle hooks a listener receives. Ten of them get the Activity the event
 * concerns, while onConfigurationChanged, onRequestPermissionsResult and onWindowFocusChanged get
 * only the event's own data. It holds no state, and the calls arrive in whatever order the
 * forwarding code delivers Android's events.
 */
package com.dralelin.sdk.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Activity lifecycle calls that DralelinSdk forwards to the channel plug-in.
 */
public interface AimiIActivityListener {

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onNewIntent(Intent intent, Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onRestart(Activity activity);

    void onCreate(Bundle bundle, Activity activity);

    void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity);

    void onBackPressed(Activity activity);

    void onConfigurationChanged(Configuration config);

    void onStart(Activity activity);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onWindowFocusChanged(boolean hasFocus);
}
