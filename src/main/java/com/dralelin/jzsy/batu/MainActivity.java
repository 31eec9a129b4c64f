/*
 * Runs the game screen as a text log of SDK callbacks. onCreate makes an inflated TextView the
 * whole content, registers one listener with the SDK's init, then calls the SDK's onCreate. Each
 * lifecycle, intent, activity-result, permission, configuration and focus callback runs the
 * platform's own handling first and then passes the same arguments to the SDK.
 */
package com.dralelin.jzsy.batu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.dralelin.sdk.AimiSdkAccount;
import com.dralelin.sdk.DralelinSdk;
import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.platform.AimiSdkResultListener;

/**
 * The game's main activity (named by the "aimi_main" meta-data): inits the SDK, shows each result,
 * starts login once init reports code 1 and forwards its lifecycle to the SDK.
 */
public class MainActivity extends Activity {

    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's root view must be a TextView, or this cast fails at startup.
        resultView = (TextView) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(resultView);
        // The listener is handed to init before the SDK's onCreate runs, so it is in place for any
        // result the SDK reports from then on.
        DralelinSdk.getInstance().init(this, new AimiSdkResultListener() {
            @Override
            public void onResult(int code, String msg) {
                show("onResult " + code + " " + msg);
                // Login starts only for code 1; any other code is just logged. Example:
                // onResult(1, "ok") appends "onResult 1 ok" and then opens the account login.
                if (code == 1) {
                    AimiSdkAccount.getInstance().login(MainActivity.this);
                }
            }

            @Override
            public void onLoginResult(AimiLoginResult result) {
                show("onLoginResult uid=" + result.getUid() + " username=" + result.getUsername());
            }

            @Override
            public void onPayResult(AimiPayResult result) {
                show("onPayResult " + result.getCode() + " " + result.getMsg());
            }

            @Override
            public void onSwitchAccountResult(int code, AimiLoginResult result, String msg) {
                show("onSwitchAccountResult " + code + " " + msg);
            }
        });
        DralelinSdk.getInstance().onCreate(savedInstanceState);
    }

    private void show(String line) {
        // Appends rather than replaces, so the view keeps a running log of every callback in the
        // order it arrived.
        resultView.append(line + "\n");
    }

    @Override
    protected void onStart() {
        super.onStart();
        DralelinSdk.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DralelinSdk.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DralelinSdk.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DralelinSdk.getInstance().onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DralelinSdk.getInstance().onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DralelinSdk.getInstance().onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DralelinSdk.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DralelinSdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does only what the SDK does with it, and the
        // activity is not finished here by default.
        DralelinSdk.getInstance().onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DralelinSdk.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DralelinSdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DralelinSdk.getInstance().onWindowFocusChanged(hasFocus);
    }
}
