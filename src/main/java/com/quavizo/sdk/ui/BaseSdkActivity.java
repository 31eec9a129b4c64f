package com.quavizo.sdk.ui;

import android.app.Activity;

/**
 * The base of the SDK's own screens.
 */
public class BaseSdkActivity extends Activity {
}
