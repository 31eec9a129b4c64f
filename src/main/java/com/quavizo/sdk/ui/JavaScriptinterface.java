package com.quavizo.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import app.sdk.TtDataReportAgency;

import com.quavizo.sdk.callback.ExitCallBack;
import com.quavizo.sdk.callback.LoginCallBack;
import com.quavizo.sdk.callback.PayCallBack;
import com.quavizo.sdk.callback.ReLoginCallBack;
import com.quavizo.sdk.callback.SDKCallBack;
import com.quavizo.sdk.model.SDKModel;
import com.quavizo.sdk.model.UserInfo;
import com.quavizo.sdk.platform.TsGameSDKApi;

/**
 * The bridge the channel's pages call as window.TsGameSdk: they report login, pay and exit
 * results to the callback of the screen that opened them, ask for a relogin or the float window
 * and report events.
 * Pages call it on a WebView thread, so each report is handed to the UI thread; a page that
 * reports a result is done and its screen closes.
 */
public class JavaScriptinterface {

    private Activity activity;
    private SDKCallBack callBack;
    private LoadingDialog loadingDialog;

    public JavaScriptinterface(Activity activity) {
        this.activity = activity;
    }

    public void setCallBack(SDKCallBack callBack) {
        this.callBack = callBack;
    }

    public String getInterface() {
        return "TsGameSdk";
    }

    /**
     * The player allowed the float button: it shows from the game's next resume on.
     */
    public void initFloatView(Activity activity) {
        SDKModel.getInstance().setIsShowFloat(true);
    }

    /**
     * Closes the loading dialog a page has open, e.g. when its screen goes to the background.
     */
    public void dismiss() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The user logs in as uid; the heartbeat starts for that user before the game is told.
     */
    @JavascriptInterface
    public void loginSuccess(final String username, final String sign, final int age, final String phone, final String token, final String uid) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKModel.getInstance().setUserInfo(new UserInfo(uid, username, SDKModel.getInstance().getSDKInfo().getHeartBeatConfig()));
                activity.startService(new Intent(activity, HeartBeatService.class));
                if (callBack instanceof LoginCallBack) {
                    ((LoginCallBack) callBack).onLoginSuccess(username, sign, age, phone, token);
                }
                finishPage();
            }
        });
    }

    @JavascriptInterface
    public void loginFailure(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callBack instanceof LoginCallBack) {
                    ((LoginCallBack) callBack).onLoginFailure(msg);
                }
                finishPage();
            }
        });
    }

    /**
     * The order is paid: the game gets the order id, then the purchase is reported.
     */
    @JavascriptInterface
    public void paySuccess(final String orderId, final String payWay, final String amount) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callBack instanceof PayCallBack) {
                    ((PayCallBack) callBack).onPaySuccess(orderId);
                }
                finishPage();
                TtDataReportAgency.getInstance().reportPurchase(payWay, orderId, amount);
            }
        });
    }

    @JavascriptInterface
    public void payFailure(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callBack instanceof PayCallBack) {
                    ((PayCallBack) callBack).onPayFailure(msg);
                }
                finishPage();
            }
        });
    }

    /**
     * The player closes the page without a result: login, pay or exit is cancelled.
     */
    @JavascriptInterface
    public void cancel() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callBack instanceof LoginCallBack) {
                    ((LoginCallBack) callBack).onLoginCancel();
                }
                if (callBack instanceof PayCallBack) {
                    ((PayCallBack) callBack).onPayCancel();
                }
                if (callBack instanceof ExitCallBack) {
                    ((ExitCallBack) callBack).onCancel();
                }
                finishPage();
            }
        });
    }

    @JavascriptInterface
    public void exitGame() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishPage();
                if (callBack instanceof ExitCallBack) {
                    ((ExitCallBack) callBack).onExit();
                }
            }
        });
    }

    @JavascriptInterface
    public void continueGame() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callBack instanceof ExitCallBack) {
                    ((ExitCallBack) callBack).onContinueGame();
                }
                finishPage();
            }
        });
    }

    /**
     * The player asks to change account: the game is told to log in again.
     */
    @JavascriptInterface
    public void reLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReLoginCallBack reLoginCallBack = TsGameSDKApi.getInstance().getReLoginCallBack();
                if (reLoginCallBack != null) {
                    reLoginCallBack.onReLogin();
                }
                finishPage();
            }
        });
    }

    /**
     * The page asks for the float window: the system's overlay permission screen opens, and the
     * page's screen gets its answer as request 1.
     */
    @JavascriptInterface
    public void requestFloatWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())), 1);
            }
        });
    }

    @JavascriptInterface
    public void reportEvent(final String json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TtDataReportAgency.getInstance().reportEvent(json);
            }
        });
    }

    private void finishPage() {
        dismiss();
        activity.finish();
    }

    @JavascriptInterface
    public void showLoading(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(activity);
                }
                loadingDialog.setMessage(msg);
                loadingDialog.show();
            }
        });
    }

    @JavascriptInterface
    public void hideLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }
}
