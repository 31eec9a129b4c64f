/*
 * Shows a URL from the starting intent in a full-screen, transparent WebView with JavaScript and
 * DOM storage on. It exposes a JavaScriptinterface to the page under that bridge's interface name,
 * so the page can report the player's exit choice. The static exitCallback has to be assigned
 * before the activity is created, because onCreate hands its value to the bridge only once.
 */
package com.quavizo.sdk.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavizo.sdk.callback.ExitCallBack;

/**
 * Shows the exit page, whose choice goes to exitCallback. With forbid_Go_Back the back key does
 * nothing, so the player has to choose on the page.
 */
public class ExitWebActivity extends BaseSdkActivity {

    public static ExitCallBack exitCallback;

    private WebView webView;
    private JavaScriptinterface jsInterface;
    private boolean forbidGoBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        forbidGoBack = getIntent().getBooleanExtra("forbid_Go_Back", false);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        setContentView(webView);

        jsInterface = new JavaScriptinterface(this);
        jsInterface.setCallBack(exitCallback);
        webView.addJavascriptInterface(jsInterface, jsInterface.getInterface());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (forbidGoBack) {
            return;
        }
        // Without forbid_Go_Back, back first steps through the page's history and closes the
        // screen only when no history is left.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        webView.removeJavascriptInterface(jsInterface.getInterface());
        webView.destroy();
        super.onDestroy();
    }
}
