/*
 * After the splash ends, reads an activity class name from the application meta-data key
 * "aimi_main", starts that activity and closes the splash. A class name that cannot be found
 * becomes a RuntimeException.
 */
package com.dralelin.sdk;

import android.content.Intent;
import android.util.Log;

import com.dralelin.sdk.utils.AimiMetaDataUtils;

public class TSGameSplashActivity extends AimiSplashActivity {
    @Override
    public void onSplashStop() {
        try {
            String className = AimiMetaDataUtils.getApplicationMetaData(this, "aimi_main");
            Log.e("MTZXSDK", "className==" + className);
            Class<?> ctrl = Class.forName(className);
            Intent launchIntent = new Intent(this, ctrl);
            startActivity(launchIntent);
            finish();
        }catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }
}
