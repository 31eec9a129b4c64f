/*
 * Hosts a web page in a WebView for SDK flows such as login or payment, and reports cancel events
 * through a static SDKCallBack that goToWebActivity stores before the activity starts. onCreate
 * reads the url, type and kefuInfo extras, looks up the views, configures the WebView, loads the
 * page and registers a receiver that can switch the page to a quick-login URL. A loading dialog
 * and a five-second timeout Runnable follow the WebView's progress, and the timeout shows the
 * error page. PageWebViewClient intercepts each navigation: app-launch and pay schemes go to other
 * activities, and all other URLs are reloaded with a Referer header. onDestroy tears down the
 * WebView, unregisters the receiver and clears the static callback.
 */
package com.quavizo.sdk.ui;

import app.channel.DisplayHelper;
import app.channel.FloatPermissionHelper;
import app.channel.NetworkHelper;
import app.channel.ResourceHelper;
import app.faq.FaqListAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavizo.sdk.callback.ExitCallBack;
import com.quavizo.sdk.callback.LoginCallBack;
import com.quavizo.sdk.callback.PayCallBack;
import com.quavizo.sdk.callback.SDKCallBack;
import com.quavizo.sdk.model.SDKModel;
import com.quavizo.sdk.platform.TsGameSDKApi;
import com.quavizo.sdk.ui.expand.ExpandableLayoutListView;
import com.quavizo.sdk.utils.logger.SdkLogger;

import java.util.HashMap;
import java.util.Map;

public class LoginWebActivity extends BaseSdkActivity implements View.OnClickListener{

    private WebView webView;
    private String url;
    private LoadingDialog loadingDialog;
    /**
     * Static because an Intent extra cannot carry a listener object. It is set on each launch and
     * nulled in onDestroy, so a second launch before the first finishes replaces the earlier
     * callback.
     */
    public static SDKCallBack callBack; // 回调接口
    /**
     * Comes from the "type" extra. A value of 1 turns the question button into a cancel-and-close
     * button and allows the title-bar change in shouldOverrideUrlLoading. Any nonzero value shows
     * the float window again in onDestroy.
     */
    private int loginType = 0;
    private ImageView noNetworkIcon; // 无网络图标
    private BroadcastReceiver authReceiver; // 广播接受器
    private ImageView questionButton; // 问题按钮
    private Handler handler = new Handler();
    /**
     * Set only by destroyWebView, once teardown has begun.
     */
    private boolean destroying = false;
    private TextView titleText;
    private ImageView backButton;
    private View closeButton;
    /**
     * Holds the URL of the page being left, taken just before each intercepted navigation and sent
     * as its Referer header.
     */
    private String referer;
    // 当前页面的url
    private String lastUrl = "";
    // 标题
    private View titleBarFirst;
    private View titleBarSecond;

    /**
     * Flipped by the question button when loginType is not 1. When true, the FAQ list is shown in
     * place of the error page.
     */
    private boolean listExpanded = false;

    private ExpandableLayoutListView listView;
    private String kefuInfo;
    private FrameLayout errorPage; // 无网络界面
    private LinearLayout rootLayout;

    /**
     * Posted 5 seconds after a partial progress update, straight away on a load error, or at full
     * progress with no network. It hides the loading dialog and shows the error page, unless
     * destroyWebView has already nulled the WebView.
     */
    private Runnable timeoutRunnable = new Runnable(){
        @Override
        public void run() {
            loadingComplete();
            if(webView != null && errorPage!=null) {
                errorPage.setVisibility(View.VISIBLE);
            }
            if(!destroying) {
            }
        }
    };

    /**
     * Does nothing while the device is connected. When offline, it shows the error page at once,
     * and the dialog's positive button opens the system network settings.
     */
    private void checkNetWorkConnected(){
        if(!NetworkHelper.isConnected(this)) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("当前无网络连接").setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    NetworkHelper.openSettings(LoginWebActivity.this);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
            errorPage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loading an empty document and clearing history stops the page's scripts and drops its back
     * entries before destroy. The interface name comes from jsInterface, so webViewSetting must
     * already have run. Nulling the field makes the later null checks in the timeout, back button
     * and progress callback skip.
     */
    private void destroyWebView() {
        if(webView != null) {
            destroying = true;
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.removeJavascriptInterface(jsInterface.getInterface());
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Any activity can start the page this way. The extras carry the data, and the callback goes
     * into the static field, where a later call overwrites it.
     */
    public static void goToWebActivity(final Activity ctx, final String url, final int type, final String kefuInfo, SDKCallBack callBack){
        LoginWebActivity.callBack = callBack;
        Intent i = new Intent(ctx,LoginWebActivity.class);
        i.putExtra("url", url);
        i.putExtra("type", type);
        i.putExtra("kefuInfo",kefuInfo);
        ctx.startActivity(i);
    }

    /**
     * Every view is found by resource name through ResourceHelper, so the layout must define each
     * of these ids. The back arrow steps back through WebView history and finishes the activity
     * once no history is left. The close control finishes with result code 201.
     */
    private void initViews(){
        loadingDialog = new LoadingDialog(LoginWebActivity.this);
        webView = findViewById(ResourceHelper.getResId(this, "id", "cy_wv_load_page"));
        titleText = findViewById(ResourceHelper.getResId(this, "id", "id_tv_title"));
        questionButton = findViewById(ResourceHelper.getResId(this, "id", "id_iv_question"));
        noNetworkIcon = findViewById(ResourceHelper.getResId(this, "id", "iv_no_network"));
        errorPage = findViewById(ResourceHelper.getResId(this, "id", "fl_error_page"));
        rootLayout = findViewById(ResourceHelper.getResId(this, "id", "rootView"));

        listView = findViewById(ResourceHelper.getResId(this, "id", "layout_listview"));

        titleBarFirst =findViewById(ResourceHelper.getResId(this, "id", "fl_title_1"));

        titleBarSecond = findViewById(ResourceHelper.getResId(this, "id", "fl_title_2"));
        backButton = findViewById(ResourceHelper.getResId(this, "id", "iv_back"));
        closeButton = findViewById(ResourceHelper.getResId(this, "id", "ll_close_page"));

        setListView();

        questionButton.setOnClickListener(this);
        noNetworkIcon.setOnClickListener(this);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    if(webView.canGoBack()) {
                        webView.goBack();
                    }else {
                        finish();
                    }
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(201);
                finish();
            }
        });
    }

    /**
     * Exact, case-sensitive prefix test. Matching URLs open an external app in
     * shouldOverrideUrlLoading and are not replayed in onConfigurationChanged.
     */
    private boolean parseH5WxPayScheme(String url) {
        return url.startsWith("weixin://wap/pay?");
    }

    /**
     * Case-insensitive substring test, so the marker can sit anywhere in the URL. Matching URLs
     * are parsed as intent URIs and launched outside the WebView.
     */
    private boolean parseScheme(String url) {
        if (url.toLowerCase().contains("platformapi/startapp")) {
            return true;
        }
        return false;
    }

    /**
     * When the list collapses, performClick runs this activity's onClick for the no-network icon.
     * That rechecks the network and reloads the page before the list is hidden.
     */
    private void setLayout(){
        if(listExpanded){
            errorPage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            questionButton.setImageResource(ResourceHelper.getResId(LoginWebActivity.this, "drawable", "ic_zqsdk_gray_close"));
        }else{
            noNetworkIcon.performClick();
            listView.setVisibility(View.GONE);
            questionButton.setImageResource(ResourceHelper.getResId(LoginWebActivity.this, "drawable", "ic_zqsdk_question"));
        }
    }

    /**
     * Both buttons dismiss the dialog and finish the activity. Back presses and outside touches
     * cannot cancel it, so the user must choose one of them.
     */
    private void showCloseDialog() {
        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(this).inflate(ResourceHelper.getResId(this, "layout", "zq_sdk_dialog_no_app"), null);
        // 320 dp is converted to pixels so the dialog width matches across screen densities.
        int dialogWidth = DisplayHelper.toPx(this, 320.0F);
        final CenterDialog dialog = new CenterDialog(this, dialogView, dialogWidth,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        TextView message = dialog.findViewById(ResourceHelper.getResId(this, "id", "tv_tips_message"));
        TextView downloadText = dialog.findViewById(ResourceHelper.getResId(this, "id", "btnDownload"));
        message.setText("网页打开失败");
        downloadText.setText("返回游戏");

        dialog.findViewById(ResourceHelper.getResId(this, "id", "btnCancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.findViewById(ResourceHelper.getResId(this, "id", "btnDownload")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The page load is requested first, and the JavaScript interface is attached afterwards. The
     * interface receives whatever callback is in the static field at that moment and is registered
     * under getInterface(), the same name destroyWebView removes.
     */
    @JavascriptInterface
    private void webViewSetting() {
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new PageChromeClient());
        webView.setWebViewClient(new PageWebViewClient());
        webView.setDownloadListener(new DownloadStarter());
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.loadUrl(url);
        checkNetWorkConnected();
        jsInterface = new JavaScriptinterface(this);
        jsInterface.setCallBack(callBack);
        webView.addJavascriptInterface(jsInterface, jsInterface.getInterface());
    }

    /**
     * Each download is handed to other apps as an ACTION_VIEW intent for its URL, so the WebView
     * itself never stores a file.
     */
    private class DownloadStarter implements DownloadListener {

        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    class PageWebViewClient extends WebViewClient {

        /**
         * Hides the dialog and posts the timeout at once, so the error page appears without
         * waiting five seconds. A failure on the payment return URL also opens the close dialog.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            loadingComplete();
            SdkLogger.log("onReceivedError");
            handler.post(timeoutRunnable);
            if(failingUrl.startsWith("http://pay.sdk.example/index.php/Webpay/return_url?orderid=")
                    ||failingUrl.startsWith("http://pay.sdk.example/index.php/Webpay/return_url?orderid=")){
                showCloseDialog();
            }
        }

        /**
         * Cancelling the handler rejects the certificate, so the page load fails rather than going
         * on.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            SdkLogger.log("onReceivedSslError");
            handler.cancel();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }

        /**
         * Returns true on every path, so the WebView never navigates by itself. Plain URLs are
         * reloaded by hand with a Referer header. The loading dialog is shown for every URL, and
         * the scheme branches dismiss it again after their launch.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){

            loading();
            // On a cancelable page (loginType 1), a URL containing this host string hides both
            // title bars and lets the root layout fill its parent.
            if(loginType == 1) {
                if (url.contains("alipay.com")) {
                    titleBarFirst.setVisibility(View.GONE);
                    titleBarSecond.setVisibility(View.GONE);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    rootLayout.setLayoutParams(params);
                }
            }
            errorPage.setVisibility(View.GONE);
            // Saved before dispatch so that onConfigurationChanged can replay or rewrite the same
            // URL.
            lastUrl = url;
            SdkLogger.log("shouldOverrideUrlLoading---> url:" + url);
            if (parseScheme(url)) {
                try {
                    // setComponent(null) clears any explicit component the URI named, so the
                    // system resolves the target from action, data and the browsable category. A
                    // parse or launch failure is only printed.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadingComplete();
            } else if (parseH5WxPayScheme(url)) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                startActivity(intent);
                loadingComplete();
                return true;
            } else {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                // view.getUrl() still returns the page being left, because the new URL has not
                // been loaded yet.
                referer = view.getUrl();
                extraHeaders.put("Referer", referer);
                webView.loadUrl(url, extraHeaders);
            }
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }
    }

    class PageChromeClient extends WebChromeClient {

        /**
         * Each update below 100 posts another timeout copy, and removeCallbacks at 100 clears
         * every pending copy. The net effect is that the timeout fires 5 seconds after the
         * earliest partial update unless 100 arrives first.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress < 100) {
                loading();
                if(webView != null) {
                    handler.postDelayed(timeoutRunnable, 5000);
                }
            }
            if(newProgress == 100) {
                handler.removeCallbacks(timeoutRunnable);
                if(webView != null && NetworkHelper.isConnected(LoginWebActivity.this)) {
                    webView.setVisibility(View.VISIBLE);
                }else{
                    // The posted runnable runs after this callback returns, so its VISIBLE on the
                    // error page wins over the GONE set just below.
                    handler.post(timeoutRunnable);
                }
                loadingComplete();
                errorPage.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Titles containing "http" are skipped, which also covers "https", so a bare URL
            // reported as the title never replaces the current text.
            if(titleText != null && title!=null && !title.contains("http") && !title.contains("https")) {
                titleText.setText(title);
            }
        }
    }

    public void finish(){
        super.finish();
    }

    /**
     * Nothing is shown while the activity is finishing. The message is updated even when the
     * dialog is already visible.
     */
    public void loading(String msg) {
        if (!isFinishing()) {
            loadingDialog.setMessage(msg);
            if(!loadingDialog.isShowing()){
                loadingDialog.show();
            }
        }
    }

    public void loading() {
        loading("正在加载中...");
    }

    /**
     * Does nothing when the dialog is absent or already hidden. Any exception from dismiss is
     * printed rather than thrown.
     */
    public void loadingComplete() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    JavaScriptinterface jsInterface;

    /**
     * Request code 1 is the overlay-permission return. On API 23 and later, the float view is
     * created only if the permission is now held; otherwise a toast explains how to enable it. The
     * activity finishes for request code 1 whatever the result or API level.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("TAG_H5WebActivity", "onActivityResult");
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!FloatPermissionHelper.hasPermission(this)) {
                    Toast.makeText(this, "悬浮窗已禁止使用!如需使用，请在系统设置里打开", Toast.LENGTH_LONG).show();
                } else {
                    Log.e("TAG_H5WebActivity", "已经打开悬浮窗权限");
                    if (jsInterface != null) {
                        jsInterface.initFloatView(this);
                    }
                }
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked id is compared with ids looked up by resource name at click time.
        if (v.getId() == ResourceHelper.getResId(this, "id", "id_iv_question")) {
            // A callback that implements several of these interfaces receives each matching cancel
            // call, in login, pay, exit order.
            if (loginType == 1) {
                if(callBack != null) {
                    if (callBack instanceof LoginCallBack)
                        ((LoginCallBack) callBack).onLoginCancel();
                    if(callBack instanceof PayCallBack){
                        ((PayCallBack) callBack).onPayCancel();
                    }
                    if(callBack instanceof ExitCallBack){
                        ((ExitCallBack) callBack).onCancel();
                    }
                }
                finish();
            } else {
                listExpanded = !listExpanded;
                setLayout();
            }
        }else if(v.getId() == ResourceHelper.getResId(this, "id", "iv_no_network")){
            // The page reloads even when the check just found no network.
            checkNetWorkConnected();
            if(webView!=null){
                webView.reload();
            }
        }

    }

    /**
     * Replays the last intercepted URL after rotation, with its orientation parameter rewritten.
     * For "...&orientation=1&x=2", index+12 is just past "orientation=" and index+13 skips one
     * character. In landscape this yields "...&orientation=0&x=2". The rewrite assumes the value
     * is a single character.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(TextUtils.isEmpty(lastUrl)) return;
        if(parseScheme(lastUrl)) {
            finish();
        } else  if (parseH5WxPayScheme(lastUrl)) {
            return;
        }

        int index = lastUrl.lastIndexOf("orientation");
        if(index == -1){
            webView.loadUrl(lastUrl);
            return;
        }

        String urlLeft = lastUrl.substring(0,index + 12);
        String urlRight = lastUrl.substring(index + 13,lastUrl.length());

        int num = 0;
        // Landscape maps to 0, and every other orientation maps to 1.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            num = 0;
        }else{
            num = 1;
        }
        String newUrl = urlLeft + num + urlRight;
        webView.loadUrl(newUrl);
    }

    /**
     * url must be read before webViewSetting, which loads it. Title bar one is hidden and title
     * bar two is shown by default, and the platform check below may hide both.
     * SCREEN_ORIENTATION_BEHIND makes the activity follow the orientation of the activity beneath
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceHelper.getResId(this, "layout", "zq_sdk_cy_load_new_page_activity"));

        loginType = getIntent().getIntExtra("type", 0);
        initViews();
        //隐藏活动界面标题
        titleBarFirst.setVisibility(View.GONE);
        titleBarSecond.setVisibility(View.VISIBLE);
        //设置横竖屏切换
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);

        url = getIntent().getStringExtra("url");

        SdkLogger.log("H5WebActivity url = " + url);
        webViewSetting();

        if (loginType == 1) {
            questionButton.setImageResource(ResourceHelper.getResId(LoginWebActivity.this, "drawable", "ic_zqsdk_gray_close"));
        }
        // For this platform tag only, an SDKInfo value of "0" hides the question button or both
        // title bars. Any other question-button value shows the button.
        if ("07073sy".equals(SDKModel.getInstance().getSdkPlatformTag())) {
            String titleBar = SDKModel.getInstance().getSDKInfo().getShowTitleBar();
            if ("0".equals(SDKModel.getInstance().getSDKInfo().getShowQuestionButton())) {
                questionButton.setVisibility(View.GONE);
            } else {
                questionButton.setVisibility(View.VISIBLE);
            }
            if("0".equals(titleBar)){
                titleBarFirst.setVisibility(View.GONE);
                titleBarSecond.setVisibility(View.GONE);
            }
        }

        // Acts only on "sdk.authlogin" broadcasts whose "packagename" extra equals this app's
        // package. It appends gameid, uid and token to the quick-login URL. The joiner is "&" when
        // the URL already has a "?", so "path?a=1" becomes "path?a=1&gameid=...", and "?"
        // otherwise. uid and token are URI-encoded, and gameid is not.
        authReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(intent.getAction().equals("sdk.authlogin")) {
                    Bundle extras = intent.getExtras();
                    if(extras!=null && !TextUtils.isEmpty(extras.getString("packagename")) && extras.getString("packagename").equals(getPackageName())) {
                        String uid = extras.getString("uid");
                        String token = extras.getString("token");
                        String quickUrl = SDKModel.getInstance().getSDKInfo().getQuickLoginUrl();
                        if(quickUrl.contains("?")){
                            quickUrl = quickUrl + "&gameid=" + SDKModel.getInstance().getSDKInfo().getGameId() + "&uid=" + Uri.encode(uid) + "&token=" + Uri.encode(token);
                        }else{
                            quickUrl = quickUrl + "?gameid=" + SDKModel.getInstance().getSDKInfo().getGameId() + "&uid=" + Uri.encode(uid) + "&token=" + Uri.encode(token);
                        }
                        SdkLogger.log("quick_login");
                        webView.loadUrl(quickUrl);
                    }
                }
            }
        };

        IntentFilter authFilter = new IntentFilter();
        authFilter.addAction("sdk.authlogin");
        // Only apps holding the manifest's signature permission may hand over a login.
        registerReceiver(authReceiver, authFilter, getPackageName() + ".permission.AUTH_LOGIN", null);
    }

    /**
     * The WebView is torn down first. For nonzero loginType, the float window hidden in onResume
     * is shown again. Nulling the static callback keeps a later launch from inheriting this one.
     */
    @Override
    protected void onDestroy() {
        destroyWebView();
        if(loginType != 0) {
            FloatWindowManager.getInstance(this).showFloat();
        }
        loadingComplete();

        unregisterReceiver(authReceiver);
        callBack = null;
        super.onDestroy();
    }

    /**
     * With a callback set, each matching cancel is sent, a login cancel also turns off the float
     * flag, and the key falls through to default handling. Without a callback, a back step in
     * WebView history consumes the key, and with no history the default applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(callBack!=null) {
                if(callBack instanceof LoginCallBack)
                {
                    SDKModel.getInstance().setIsShowFloat(false);
                    ((LoginCallBack) callBack).onLoginCancel();}
                if(callBack instanceof PayCallBack){
                    ((PayCallBack) callBack).onPayCancel();
                }
                if(callBack instanceof ExitCallBack){
                    ((ExitCallBack) callBack).onCancel();
                }
            }else{
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The JS interface is dismissed only on a plain pause, not while finishing, and the pause is
     * reported to the SDK statistics.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(jsInterface != null  && !isFinishing()) {
            jsInterface.dismiss();
        }
        TsGameSDKApi.getInstance().onStatPause(this);
    }

    /**
     * The float window stays hidden while this page is in front. onDestroy shows it again for
     * nonzero loginType.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FloatWindowManager.getInstance(this).hideFloat();
        TsGameSDKApi.getInstance().onStatResume(this);
    }

    /**
     * The FAQ adapter gets the "kefuInfo" extra as it is, which is null when the launching intent
     * did not include it.
     */
    public void setListView(){
        Intent intent = getIntent();
        kefuInfo = intent.getStringExtra("kefuInfo");
        FaqListAdapter adapter = new FaqListAdapter(this,kefuInfo);
        listView.setAdapter(adapter);
    }
}
