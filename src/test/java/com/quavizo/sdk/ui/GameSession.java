/*
 * Gives the page tests one running game: start clears the SDK's static singletons by reflection,
 * starts a ChannelServer and a GateServer, builds MainActivity, registers itself as the listener,
 * agrees to the instruction dialog and waits for init's code 1. Every listener call is recorded as
 * a string in reported. await, nextPage and the page helpers idle the main looper until background
 * HTTP work has posted its result. Static helpers find a page's WebView and its TsGameSdk bridge
 * so tests can call what the page's script would.
 */
package com.quavizo.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import app.sdk.ApiConfig;
import app.sdk.TtDataReportAgency;

import com.bytedance.applog.game.GameReportHelper;
import com.dralelin.gate.GateServer;
import com.dralelin.jzsy.batu.MainActivity;
import com.dralelin.sdk.AimiSdkAccount;
import com.dralelin.sdk.AimiSdkPay;
import com.dralelin.sdk.DralelinSdk;
import com.dralelin.sdk.TSGameSDKAdapter;
import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.platform.AimiSdkResultListener;
import com.quavizo.sdk.model.SDKModel;
import com.quavizo.sdk.platform.TsGameSDKApi;
import com.quavizo.server.ChannelServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game (MainActivity) inited against the stand-in channel and gate servers, with the
 * instruction dialog agreed to; records what the SDK reports to the game.
 */
class GameSession implements AimiSdkResultListener {

    final ChannelServer channel = new ChannelServer();
    /**
     * Built with the same constructor string as ChannelCoreTest's gate.
     */
    final GateServer gate = new GateServer("d7f3a9c2e5b14f08a6c1e2d9b0f4c7a3");
    /** "result CODE", "login USERNAME", "pay CODE ORDERID", "switch CODE", in order. */
    final List<String> reported = new CopyOnWriteArrayList<>();
    /**
     * Drives the game's lifecycle; tests pause, resume, stop and restart it to move the float
     * button.
     */
    ActivityController<MainActivity> controller;
    MainActivity game;
    /**
     * Last login result given to the listener; null until a login succeeds in this session.
     */
    AimiLoginResult loginResult;

    static GameSession start(String showFloat) throws Exception {
        // Each class's instance field, then the account, pay and stored login result, is cleared
        // so nothing from an earlier session is reused.
        for (Class<?> c : new Class<?>[]{TSGameSDKAdapter.class, TsGameSDKApi.class, SDKModel.class,
                FloatWindowManager.class, TtDataReportAgency.class}) {
            set(c, null, "instance", null);
        }
        set(AimiSdkAccount.class, null, "account", null);
        set(AimiSdkPay.class, null, "aimiSdkPay", null);
        set(DralelinSdk.class, DralelinSdk.getInstance(), "mLoginResult", null);
        // Page callbacks and recorded analytics events are cleared too, so event checks start from
        // an empty list.
        LoginWebActivity.callBack = null;
        ExitWebActivity.exitCallback = null;
        GameReportHelper.getEvents().clear();

        GameSession s = new GameSession();
        // Set before the server starts so its init answer carries this float flag.
        s.channel.showFloat = showFloat;
        ApiConfig.baseUrls = new String[]{s.channel.start(0)};
        String gateUrl = s.gate.start(0);
        // setup runs the game's lifecycle, during which the instruction dialog appears; it is
        // agreed to below.
        s.controller = Robolectric.buildActivity(MainActivity.class).setup();
        s.game = s.controller.get();
        // Registered before agreeing, so init's result is recorded here.
        DralelinSdk.getInstance().setSDKListener(s);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.await("result 1");
        // Gate calls after init go to the local GateServer.
        DralelinSdk.getInstance().getSDKVersionInfo().gateUrl = gateUrl;
        return s;
    }

    void stop() {
        channel.stop();
        gate.stop();
    }

    /**
     * Writes a declared field by reflection; target is null for static fields.
     */
    static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Idles the main looper until the SDK has reported this (HTTP runs on pool threads). */
    void await(String report) {
        // A 10-second limit; the failure message lists everything reported so far.
        long deadline = System.currentTimeMillis() + 10000;
        while (!reported.contains(report)) {
            assertTrue("no " + report + " in " + reported, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the game starts, which must be a channel page of this type, built and shown. */
    LoginWebActivity nextPage(int type) {
        long deadline = System.currentTimeMillis() + 10000;
        Intent intent;
        // getNextStartedActivity removes the intent it returns, so each call yields the next page
        // the game opened.
        while ((intent = shadowOf(game).getNextStartedActivity()) == null) {
            assertTrue("no page opened " + reported, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(LoginWebActivity.class.getName(), intent.getComponent().getClassName());
        // Type 1 is used for the login, pay and exit pages, 0 for the user centre; -1 means the
        // extra is absent.
        assertEquals(type, intent.getIntExtra("type", -1));
        // Robolectric only records the start, so the page is built and set up from its intent
        // here.
        return Robolectric.buildActivity(LoginWebActivity.class, intent).setup().get();
    }

    LoginWebActivity loginPage() {
        AimiSdkAccount.getInstance().login(game);
        shadowOf(Looper.getMainLooper()).idle();
        return nextPage(1);
    }

    void loggedIn() {
        // The username player1 and sign sign-1 are what the pay test expects in the pay URL.
        bridge(loginPage()).loginSuccess("player1", "sign-1", 18, "13800000000", "tok-1", "u1");
        await("result 4");
    }

    /** The float button the game's resume put over the game, or null. */
    TextView floatButton() {
        // Scans the views added through the WindowManager; the first TextView is taken as the
        // float button.
        ShadowWindowManagerImpl wm = Shadow.extract(game.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) {
            if (v instanceof TextView) {
                return (TextView) v;
            }
        }
        return null;
    }

    LoginWebActivity userCentre() {
        // Pause and resume make the game add the button before it is clicked.
        controller.pause().resume();
        floatButton().performClick();
        return nextPage(0);
    }

    static WebView webView(android.app.Activity page) {
        return page.findViewById(id(page, "cy_wv_load_page"));
    }

    static WebView exitWebView(android.app.Activity page) {
        // The exit screen's WebView is the first child of the content view, not found by the
        // cy_wv_load_page id.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    static int id(android.app.Activity page, String name) {
        return page.getResources().getIdentifier(name, "id", page.getPackageName());
    }

    /** The page bridge the screen's WebView holds, as the page's script would call it. */
    static JavaScriptinterface bridge(android.app.Activity page) {
        // ExitWebActivity pages and the others keep their WebView in different places; the
        // assertion fails if no bridge was registered.
        WebView webView = page instanceof ExitWebActivity ? exitWebView(page) : webView(page);
        JavaScriptinterface js = (JavaScriptinterface) shadowOf(webView).getJavascriptInterface("TsGameSdk");
        assertNotNull(js);
        return js;
    }

    static void pressBack(android.app.Activity page) {
        // A full down and up pair as a key press gives, then the looper runs what back posted.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void onResult(int code, String msg) {
        reported.add("result " + code);
    }

    @Override
    public void onLoginResult(AimiLoginResult result) {
        loginResult = result;
        reported.add("login " + result.getUsername());
    }

    @Override
    public void onPayResult(AimiPayResult result) {
        // The trade number prints as null when the result has none, giving entries such as pay 11
        // null.
        reported.add("pay " + result.getCode() + " " + result.getExternalTradeNo());
    }

    @Override
    public void onSwitchAccountResult(int code, AimiLoginResult result, String msg) {
        reported.add("switch " + code);
    }
}
