/*
 * Drives the SDK's web screens under Robolectric and checks what the player sees and where
 * navigation goes. Each test opens a LoginWebActivity from a GameSession, as the user centre or
 * the login page, then acts on its views, its WebView shadow and its web clients directly. It
 * asserts visibility, loaded URLs, started intents and result codes. The exit screen is instead
 * built from its own intent carrying the exit URL and the forbid_Go_Back flag, with its callback
 * put in the static ExitWebActivity.exitCallback first.
 */
package com.quavizo.sdk.ui;

import static com.quavizo.sdk.ui.GameSession.bridge;
import static com.quavizo.sdk.ui.GameSession.id;
import static com.quavizo.sdk.ui.GameSession.pressBack;
import static com.quavizo.sdk.ui.GameSession.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavizo.sdk.callback.ExitCallBack;
import com.quavizo.sdk.model.SDKModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The channel's web screen (LoginWebActivity) and the exit screen (ExitWebActivity). */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    private GameSession s;

    @Before
    public void start() throws Exception {
        // A fresh session, started with "1", is made before each test and stopped after it in
        // stop().
        s = GameSession.start("1");
    }

    @After
    public void stop() {
        s.stop();
    }

    /**
     * Looks up a drawable's resource id by name in the page's package, so assertions compare ids
     * rather than Drawable objects; getIdentifier returns 0 for an unknown name, which then fails
     * the comparison.
     */
    private static int drawable(Activity page, String name) {
        return page.getResources().getIdentifier(name, "drawable", page.getPackageName());
    }

    /**
     * Reads back the resource id the view's current drawable was created from, through
     * Robolectric's drawable shadow; paired with drawable(), this tells which icon the view shows
     * right now.
     */
    private static int shown(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void faqListOpensAndClosesItsAnswersWithTheArrowsFollowing() {
        LoginWebActivity page = s.userCentre();
        ImageView question = page.findViewById(id(page, "id_iv_question"));
        ListView list = page.findViewById(id(page, "layout_listview"));
        assertEquals(View.GONE, list.getVisibility());
        question.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(drawable(page, "ic_zqsdk_gray_close"), shown(question));

        // A ListView makes no rows until it is measured and laid out, so it gets an exact
        // 1080x1920 size here; without this, getChildAt(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        TextView answer = row.findViewById(id(page, "tv_content"));
        ImageView arrow = row.findViewById(id(page, "iv_arrow"));
        // The first answer is the channel's contact text.
        assertEquals(SDKModel.getInstance().getSDKInfo().getKefuInfo(), answer.getText().toString());
        assertEquals(View.GONE, answer.getVisibility());
        // Clicking the row's first child toggles the answer, and the arrow follows: up while the
        // answer is open, down once it is closed again.
        row.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals(drawable(page, "ic_zqsdk_sdk_up"), shown(arrow));
        row.getChildAt(0).performClick();
        assertEquals(View.GONE, answer.getVisibility());
        assertEquals(drawable(page, "ic_zqsdk_sdk_down"), shown(arrow));

        question.performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(drawable(page, "ic_zqsdk_question"), shown(question));
        // Closing the list again leaves the page open.
        assertFalse(page.isFinishing());
    }

    @Test
    public void backGoesThroughThePageHistoryAndTheCloseButtonLeaves() {
        LoginWebActivity page = s.userCentre();
        ShadowWebView web = shadowOf(webView(page));
        // ShadowWebView keeps no history of loads, so the start URL and the followed link are
        // pushed by hand; with two entries, back has somewhere to go.
        web.pushEntryToHistory(page.getIntent().getStringExtra("url"));
        // A link the player follows loads in the screen.
        String link = SDKModel.getInstance().getSDKInfo().getUserCenterUrl() + "/orders";
        // Returning true means the client took the link and loaded it itself, which is why the
        // last loaded URL equals the link.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView(page), link));
        assertEquals(link, web.getLastLoadedUrl());
        web.pushEntryToHistory(link);

        // With history behind it, the system back calls goBack once and keeps the page, while the
        // title bar's back icon finishes it outright.
        pressBack(page);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
        // The back icon is dark on the light title bar.
        ImageView back = page.findViewById(id(page, "iv_back"));
        assertEquals(0xFF333333, back.getImageTintList().getDefaultColor());
        back.performClick();
        assertTrue(page.isFinishing());

        // A second screen is opened because the first one is finishing; its close area sets result
        // code 201 before finishing.
        page = s.userCentre();
        page.findViewById(id(page, "ll_close_page")).performClick();
        assertEquals(201, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void errorPageShowsWhileTheNetworkIsDown() {
        // The active network is saved so it can be put back later in the test.
        ConnectivityManager cm = (ConnectivityManager) s.game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network when the screen is created, it shows the error page and the
        // no-network alert.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginWebActivity page = s.userCentre();
        View errorPage = page.findViewById(id(page, "fl_error_page"));
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        AlertDialog noNetwork = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前无网络连接", shadowOf(noNetwork).getMessage().toString());
        noNetwork.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's work is posted to the main looper, so it runs only after idle; it opens the
        // system wireless settings.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        // Back online, the icon reloads the page; the page loaded hides the error page.
        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is back, so clicking the no-network icon reloads the WebView once.
        page.findViewById(id(page, "iv_no_network")).performClick();
        ShadowWebView web = shadowOf(webView(page));
        assertEquals(1, web.getReloadInvocations());
        // Progress 50 shows a LoadingDialog; progress 100 dismisses it and hides the error page,
        // both only after the looper is idled.
        web.getWebChromeClient().onProgressChanged(webView(page), 50);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        web.getWebChromeClient().onProgressChanged(webView(page), 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, errorPage.getVisibility());
        assertFalse(loading.isShowing());

        // A pay return page that fails to open offers the way back to the game.
        web.getWebViewClient().onReceivedError(webView(page), WebViewClient.ERROR_CONNECT, "refused",
                "http://pay.sdk.example/index.php/Webpay/return_url?orderid=9");
        // A load error on a pay return URL shows the error page again and opens a CenterDialog;
        // its btnDownload button finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(failed instanceof CenterDialog);
        assertEquals("网页打开失败", ((TextView) failed.findViewById(id(page, "tv_tips_message"))).getText().toString());
        failed.findViewById(id(page, "btnDownload")).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void quickLoginBroadcastForThisAppLoadsTheQuickLoginPage() {
        LoginWebActivity page = s.loginPage();
        // Remembered so the ignored broadcast can be shown to load nothing.
        String loaded = shadowOf(webView(page)).getLastLoadedUrl();
        // Sent by an app holding the login permission; the values go into the query encoded.
        String permission = page.getPackageName() + ".permission.AUTH_LOGIN";
        // The broadcast requires the permission formed from this app's package name; this one
        // names another package, so the page keeps its URL.
        page.sendBroadcast(new Intent("sdk.authlogin").putExtra("packagename", "com.other.game")
                .putExtra("uid", "u9").putExtra("token", "t9"), permission);
        // Broadcasts are delivered through the main looper, so idle is what runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded, shadowOf(webView(page)).getLastLoadedUrl());

        // With this app's package, the quick login URL gets gameid, uid and the token, with the
        // token percent-encoded: "t+9/=" becomes "t%2B9%2F%3D".
        page.sendBroadcast(new Intent("sdk.authlogin").putExtra("packagename", page.getPackageName())
                .putExtra("uid", "u9").putExtra("token", "t+9/="), permission);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SDKModel.getInstance().getSDKInfo().getQuickLoginUrl() + "?gameid="
                + SDKModel.getInstance().getSDKInfo().getGameId() + "&uid=u9&token=t%2B9%2F%3D",
                shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void alipayAndWeixinLinksGoToTheirApps() {
        LoginWebActivity page = s.loginPage();
        WebView webView = webView(page);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Kept to show that neither app link is loaded inside the WebView.
        String loaded = shadowOf(webView).getLastLoadedUrl();

        // An alipays link is taken over and started as a browsable intent with no component, so
        // the system picks the app that handles the scheme.
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp?appId=20000067"));
        Intent alipay = shadowOf(page).getNextStartedActivity();
        assertEquals("alipays", alipay.getData().getScheme());
        assertTrue(alipay.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(alipay.getComponent());
        // A weixin link is started as ACTION_VIEW on the exact URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=wx1"));
        Intent weixin = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weixin.getAction());
        assertEquals("weixin://wap/pay?prepayid=wx1", weixin.getDataString());
        assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());

        // Alipay's own web cashier loads in the screen, without the title bars.
        client.shouldOverrideUrlLoading(webView, "https://mclient.alipay.com/cashier?id=1");
        // An https cashier link loads in the WebView itself, and the second title bar is hidden
        // for it.
        assertEquals("https://mclient.alipay.com/cashier?id=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(id(page, "fl_title_2")).getVisibility());
    }

    @Test
    public void exitScreenHandsTheChoiceOnAndCanForbidBack() {
        // Records the callbacks in the order the screen makes them.
        final List<String> chosen = new ArrayList<>();
        // The callback is static, so it is set before the screen is built and stays in place until
        // something assigns it again.
        ExitWebActivity.exitCallback = new ExitCallBack() {
            @Override
            public void onExit() {
                chosen.add("exit");
            }

            @Override
            public void onCancel() {
                chosen.add("cancel");
            }

            @Override
            public void onContinueGame() {
                chosen.add("continue");
            }
        };
        String url = SDKModel.getInstance().getSDKInfo().getExitUrl();
        // forbid_Go_Back true makes the system back do nothing on this screen.
        Intent intent = new Intent(s.game, ExitWebActivity.class).putExtra("url", url).putExtra("forbid_Go_Back", true);
        ExitWebActivity page = Robolectric.buildActivity(ExitWebActivity.class, intent).setup().get();
        pressBack(page);
        assertFalse(page.isFinishing());
        assertEquals(url, shadowOf(GameSession.exitWebView(page)).getLastLoadedUrl());
        // Calls the bridge method the page's script would call; only onExit fires, and the screen
        // finishes.
        bridge(page).exitGame();
        assertEquals("[exit]", chosen.toString());
        assertTrue(page.isFinishing());

        // putExtra changes and returns the same intent, so the flag is replaced by false; back
        // then finishes the screen.
        page = Robolectric.buildActivity(ExitWebActivity.class, intent.putExtra("forbid_Go_Back", false)).setup().get();
        pressBack(page);
        assertTrue(page.isFinishing());
    }
}
