/*
 * Drives DralelinSdk as a game would, from init through login, pay, role reports, the float window
 * and exit, against a local GateServer that records each request and its answer by path. Each SDK
 * callback becomes one text line in events, so tests assert on strings and their order. setUp
 * clears the SDK's static singletons by reflection and replays the application setup; init then
 * points the SDK's gate URL at the server's free port. HTTP answers come back on pool threads, so
 * waitFor alternates running the main looper and sleeping until a condition holds or 15 seconds
 * pass.
 */
package com.dralelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dralelin.gate.GateServer;
import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiPayParams;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.base.AimiSDKVersionInfo;
import com.dralelin.sdk.debug.AimiDebugAdapter;
import com.dralelin.sdk.debug.AimiDebugFloatingWindow;
import com.dralelin.sdk.http.HttpClient;
import com.dralelin.sdk.platform.AimiSdkResultListener;
import com.dralelin.sdk.utils.AimiLogToFileUtil;
import com.dralelin.sdk.utils.AimiMD5Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The aggregation SDK as the game calls it: init, login through the gate, pay, role data and the
 * debug mode, against the gate stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DralelinSdkTest {

    /** The game's activity; its assets are the app's unless a test swaps some. */
    public static class GameActivity extends Activity {
        /**
         * Static so a test can set it before Robolectric builds the activity; null means the app's
         * own assets, and both setUp and tearDown reset it so a swap never reaches the next test.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets != null ? assets : super.getAssets();
        }
    }

    /** What the SDK hands the game, one line per call. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * events is a CopyOnWriteArrayList because these callbacks may come from other threads while
     * the test thread iterates it in event().
     */
    private final AimiSdkResultListener listener = new AimiSdkResultListener() {
        public void onResult(int code, String msg) {
            events.add("result " + code + " " + msg);
        }

        public void onLoginResult(AimiLoginResult r) {
            events.add("login " + r.getAppid() + " " + r.getUid() + " " + r.getUsername() + " "
                    + r.getChannelid() + " " + r.getChannelName() + " " + r.getToken());
        }

        public void onPayResult(AimiPayResult r) {
            events.add("pay " + r.getCode() + " " + r.getMsg() + " " + r.getExternalTradeNo());
        }

        public void onSwitchAccountResult(int code, AimiLoginResult r, String msg) {
            // A switch result may carry no login result, so that case is written as the word null.
            events.add("switch " + code + " " + (r == null ? null : r.getUsername()) + " " + msg);
        }
    };

    private Activity activity;
    private GateServer gate;

    @Before
    public void setUp() throws Exception {
        // Each pair is a class and the name of its static singleton field; nulling every one drops
        // the objects an earlier test left behind.
        for (Object[] single : new Object[][]{{DralelinSdk.class, "sdk"}, {AimiReflectFactory.class, "mComponent"},
                {AimiSdkAccount.class, "account"}, {AimiSdkPay.class, "aimiSdkPay"},
                {AimiDebugAdapter.class, "instance"}, {AimiDebugFloatingWindow.class, "instance"},
                {TSGameSDKAdapter.class, "instance"}}) {
            Field field = ((Class<?>) single[0]).getDeclaredField((String) single[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The fresh SDK gets the application setup again, as DralelinApplicaton gives it.
        Application app = RuntimeEnvironment.getApplication();
        // HttpClient is destroyed so the setup call below can start it again, and the log file is
        // deleted so log() sees only this test's lines.
        HttpClient.getInstance().destroy();
        DralelinSdk.getInstance().onAppAttachBaseContext(app, app.getBaseContext());
        new File(app.getFilesDir(), AimiLogToFileUtil.LOG_FILE).delete();
        GameActivity.assets = null;
    }

    @After
    public void tearDown() {
        if (gate != null) gate.stop();
        GameActivity.assets = null;
    }

    /** The app's assets, with one replaced by text, or left out when text is null. */
    private static AssetManager assetsWith(String name, String text) throws Exception {
        // The assets go into a throwaway zip laid out like an APK, with entries under assets/, so
        // AssetManager can load it as a package.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        AssetManager app = RuntimeEnvironment.getApplication().getAssets();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String asset : new String[]{"aimi_sdk.json", "aimi_config.properties", "aimi_plugin_config.xml"}) {
                // With text null the named asset is skipped, giving an asset set where that file
                // is missing.
                if (asset.equals(name) && text == null) continue;
                zip.putNextEntry(new ZipEntry("assets/" + asset));
                // The other two assets are copied from the app, so only the named one differs.
                zip.write(asset.equals(name) ? text.getBytes(StandardCharsets.UTF_8) : app.open(asset).readAllBytes());
            }
        }
        return new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
    }

    /** DralelinSdk.init as the game calls it, with the gate stand-in where the SDK's domain points. */
    private void init(boolean debugMode) throws Exception {
        // Leaving out aimi_plugin_config.xml gives debug mode, in which init reports code 1 and
        // login, pay and exit use debug dialogs.
        if (debugMode) GameActivity.assets = assetsWith("aimi_plugin_config.xml", null);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        DralelinSdk.getInstance().init(activity, listener);
        // The server needs the appkey the SDK read from aimi_sdk.json so its signature checks
        // match; this is why the SDK init must come first.
        gate = new GateServer(DralelinSdk.getInstance().getSDKVersionInfo().appkey);
        // start(0) returns a base URL on a free port; writing it into gateUrl sends all later gate
        // calls there instead of to the domain from aimi_sdk.json.
        DralelinSdk.getInstance().getSDKVersionInfo().gateUrl = gate.start(0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work until the condition holds; HTTP answers arrive on pool threads. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall time bounds the wait at 15 seconds; the failure message lists every event seen so
        // far.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("no " + what + " in " + events);
            idle();
            // The pause gives pool threads time to post their results before the looper runs
            // again.
            Thread.sleep(10);
        }
    }

    private String awaitEvent(String prefix) throws InterruptedException {
        waitFor(prefix, () -> event(prefix) != null);
        return event(prefix);
    }

    /**
     * The first line with the prefix wins, so tests that repeat a call clear events first to keep
     * an old line from matching.
     */
    private String event(String prefix) {
        for (String e : events) if (e.startsWith(prefix)) return e;
        return null;
    }

    private static AlertDialog dialog(String title) {
        // Only the newest dialog is checked, and the title check fails at once if the SDK showed
        // another one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** Answers the debug login dialog with that test account name. */
    private void answerAccountDialog(String name) {
        // The SDK posts the dialog to the main thread, so the looper runs first to show it.
        idle();
        AlertDialog ask = dialog("调试登录");
        ((EditText) shadowOf(ask).getView()).setText(name);
        // The positive button submits the typed name as the test account.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void debugLogin(String name) throws Exception {
        AimiSdkAccount.getInstance().login(activity);
        answerAccountDialog(name);
        awaitEvent("login ");
    }

    private Button floatButton() {
        // The float window is added straight to the window manager, outside the activity's view
        // tree, so it is found among the shadow window manager's views by its button text.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view instanceof Button && "悬浮窗".contentEquals(((Button) view).getText())) return (Button) view;
        }
        return null;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart, with no move between them, count as a tap
        // and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    private static String log() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), AimiLogToFileUtil.LOG_FILE);
        try {
            // A missing log file reads as empty, so the contains checks fail with a message
            // instead of throwing.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static AimiPayParams payParams(String amount) {
        AimiPayParams p = new AimiPayParams();
        p.setAmount(amount);
        p.setRoleid("r1");
        p.setRolename("hero");
        p.setServerid("1");
        p.setServername("s1");
        p.setProductid("gem60");
        p.setProductname("60 gems");
        p.setRemarks("none");
        p.setPaytoken("pt");
        p.setRoleCreateTime("1700000000");
        return p;
    }

    private static AimiRoleData role(String type) {
        AimiRoleData d = new AimiRoleData();
        d.setRoleType(type);
        d.setRoleCreateTime("1700000000");
        d.setRoleId("r1");
        d.setRoleName("hero");
        d.setServerId("1");
        d.setServerName("s1");
        d.setLevel("12");
        // All six extra data keys are set to 0 so each role carries the full map.
        for (String key : new String[]{AimiRoleData.VIP, AimiRoleData.Power, AimiRoleData.Job, AimiRoleData.Sex,
                AimiRoleData.Balance, AimiRoleData.PartyName}) {
            d.getDataMap().put(key, "0");
        }
        return d;
    }

    // Job 1: init reads aimi_sdk.json (appid, domain, appkey), aimi_config.properties, the manifest's
    // channel and builds the plug-ins that aimi_plugin_config.xml names (TSGame here).
    @Test
    public void initReadsAssetsPluginsAndChannel() throws Exception {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        DralelinSdk.getInstance().init(activity, listener);
        idle();

        // Expected values come from the same asset the SDK read, so none are written into the
        // test.
        JSONObject json = new JSONObject(new String(activity.getAssets().open("aimi_sdk.json").readAllBytes(),
                StandardCharsets.UTF_8));
        AimiSDKVersionInfo version = DralelinSdk.getInstance().getSDKVersionInfo();
        assertEquals(json.getString("appid"), version.appid);
        // Before any test replaces it, gateUrl holds the domain field unchanged.
        assertEquals(json.getString("domain"), version.gateUrl);
        assertEquals(json.getString("appkey"), version.appkey);
        assertEquals("2088", DralelinSdk.getInstance().getConfigData().getString("appid"));
        assertEquals(0, DralelinSdk.getInstance().getConfigData().getInt("orientation"));
        assertEquals("1001", DralelinSdk.getInstance().getCurrChannel());
        assertEquals("tsgame", DralelinSdk.getInstance().getCurrChannelName());
        // TSGameAccount's list of functions, not the debug user's (which has accountSwitch).
        assertTrue(AimiSdkAccount.getInstance().isFunctionSupport("submitData"));
        assertFalse(AimiSdkAccount.getInstance().isFunctionSupport("accountSwitch"));
        // With all assets present, init reports no failure.
        assertNull(event("result 2"));
    }

    // Job 1: without aimi_sdk.json, or with it lacking appid or domain, init reports 2 and stops.
    @Test
    public void initWithoutSdkJsonOrItsFieldsReportsCode2() throws Exception {
        // The three cases: no aimi_sdk.json at all, one with appid but no domain, and one with
        // domain but no appid.
        for (String json : new String[]{null, "{\"appid\":\"10086\"}", "{\"domain\":\"http://127.0.0.1:1\"}"}) {
            events.clear();
            GameActivity.assets = assetsWith("aimi_sdk.json", json);
            activity = Robolectric.buildActivity(GameActivity.class).setup().get();
            DralelinSdk.getInstance().init(activity, listener);
            idle();
            // The case's json is the failure message so a failing case is named; events is cleared
            // each round, so exactly one line is expected.
            assertEquals(json, "[result 2 初始化失败]", events.toString());
            assertNull(DralelinSdk.getInstance().getSDKVersionInfo());
            assertNull(DralelinSdk.getInstance().getConfigData());
        }
        // With no plug-in loaded, login and the protocol do nothing.
        AimiSdkAccount.getInstance().login(activity);
        AimiSdkAccount.getInstance().onProtocol(activity);
        idle();
        // Still only the last init failure, so neither call reached a plug-in or the listener.
        assertEquals("[result 2 初始化失败]", events.toString());
    }

    // Jobs 2 and 5: in debug mode init reports 1; login asks for a test account name, the gate
    // login is signed and its answer reaches the game and the prefs, then the float window shows.
    @Test
    public void debugLoginGoesThroughTheGateAndShowsTheFloatWindow() throws Exception {
        init(true);
        // In debug mode init reports code 1 and nothing else, and no float window exists before
        // login.
        assertEquals("[result 1 初始化成功]", events.toString());
        assertNull(floatButton());

        debugLogin("tester");

        // The SDK sends the name typed in the dialog as username and the MD5 of that name as
        // token.
        Map<String, String> sent = gate.received("/Mtapp/login").get(0);
        assertEquals("tester", sent.get("username"));
        assertEquals(AimiMD5Util.getMD5String("tester"), sent.get("token"));
        JSONObject data = gate.answers("/Mtapp/login").get(0).getJSONObject("data");
        String uid = data.getString("uid");
        // The game's login line joins appid 10086, the uid and token from the gate's answer, the
        // typed name and the manifest channel 1001 with its name.
        assertEquals("login 10086 " + uid + " tester 1001 tsgame " + data.getString("token"), event("login "));
        // The result 4 line must come before the login line.
        assertTrue(events.indexOf("result 4 登录成功") < events.indexOf(event("login ")));
        // The uid is also stored in the aimiplayer_userinfo prefs under userid.
        assertEquals(uid, activity.getSharedPreferences("aimiplayer_userinfo", Context.MODE_PRIVATE)
                .getString("userid", null));
        assertEquals(uid, DralelinSdk.getInstance().getLoginResult().getUid());
        // The float window shows up only some time after login, so the test waits for it.
        waitFor("float window", () -> floatButton() != null);
        assertTrue(log(), log().contains("auth 登录结果成功！"));
    }

    // Job 2: a gate refusal (here a signature with another appkey) is login failure 5 with its msg.
    @Test
    public void loginRefusedByTheGateReportsCode5WithItsMsg() throws Exception {
        init(true);
        // A server keyed to another appkey rejects the SDK's signature.
        gate.stop();
        gate = new GateServer("another-appkey");
        DralelinSdk.getInstance().getSDKVersionInfo().gateUrl = gate.start(0);

        AimiSdkAccount.getInstance().login(activity);
        answerAccountDialog("tester");

        // Code 5 carries the gate's error text after error=.
        assertEquals("result 5 登录失败 error=signature error", awaitEvent("result 5"));
        assertNull(event("login "));
        // A refused login leaves no login result and shows no float window.
        assertNull(DralelinSdk.getInstance().getLoginResult());
        assertNull(floatButton());
    }

    // Job 5: the float window's 切换用户 logs in again as switch_login (27 with the new user),
    // 注销登录 reports logout and removes the window.
    @Test
    public void floatWindowSwitchesUserAndLogsOut() throws Exception {
        init(true);
        debugLogin("tester");
        waitFor("float window", () -> floatButton() != null);

        // A drag up and to the left moves the button and opens nothing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Down at (200,200), a move to (20,20) and up there form a drag; the same latest dialog
        // before and after shows the drag opened no menu.
        long now = SystemClock.uptimeMillis();
        floatButton().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
        floatButton().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 20, 20, 0));
        floatButton().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 20, 20, 0));
        idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        tap(floatButton());
        // View 101 is the menu's switch-user entry and 102 below is logout; the account dialog
        // then asks for the new name.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(101).performClick();
        answerAccountDialog("second");
        // Code 27 comes with the new user; the username check shows the stored login result was
        // replaced, and the gate saw a second login.
        assertTrue(awaitEvent("switch "), event("switch ").startsWith("switch 27 second "));
        assertEquals("second", DralelinSdk.getInstance().getLoginResult().getUsername());
        assertEquals(2, gate.received("/Mtapp/login").size());

        // The window is shown again after the switch, so the test waits for it before logging out.
        waitFor("float window", () -> floatButton() != null);
        tap(floatButton());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(102).performClick();
        assertEquals("result 8 登出成功", awaitEvent("result 8"));
        // After logout with code 8 the float window is gone.
        assertNull(floatButton());
    }

    // Job 3: pay after login gets the order from the gate and hands it to the pay plug-in with
    // orderid, sign and timestamp; the debug pay lets the tester pick success, failure or cancel.
    @Test
    public void payOrdersFromTheGateThenDebugPayReportsTheChoice() throws Exception {
        init(true);
        debugLogin("tester");
        // Round i clicks buttons[i] and expects results[i]; only the success line carries the
        // order id, the others end in null.
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        String[] results = {"pay 10 支付成功 ", "pay 11 支付失败 null", "pay 20 支付取消 null"};
        for (int i = 0; i < 3; i++) {
            events.clear();
            AimiPayParams params = payParams("6.00");
            AimiSdkPay.getInstance().pay(params);
            // The order is handed to the pay plug-in on the main thread after the gate answers.
            waitFor("pay dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "调试支付".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // Each round places one order, so the i-th recorded answer is this round's; the SDK
            // must copy its orderid, sign and timestamp into params.
            JSONObject order = gate.answers("/Mtapp/placeOrderV1").get(i).getJSONObject("data");
            assertEquals(order.getString("orderid"), params.getOrderid());
            assertEquals(order.getString("sign"), params.getSign());
            assertEquals(order.getString("timestamp"), params.getTimestamp());
            Map<String, String> sent = gate.received("/Mtapp/placeOrderV1").get(i);
            assertEquals("6.00", sent.get("amount"));
            assertEquals("tester", sent.get("username"));

            dialog("调试支付").getButton(buttons[i]).performClick();
            idle();
            // Success appends the order id, and the failure and cancel strings already end in
            // null.
            assertEquals(results[i] + (i == 0 ? params.getOrderid() : ""), awaitEvent("pay "));
        }
    }

    // Job 3: the checks run in order (params, login, amount present, numeric, above 0); each
    // failure is pay result 11 with its message and nothing goes to the gate.
    @Test
    public void payChecksRunInOrderAndSendNothing() throws Exception {
        init(true);
        // pay(null) and a pay before login hit the first two checks; the login result is then set
        // directly, without the gate, so the amount checks are reached.
        AimiSdkPay.getInstance().pay(null);
        AimiSdkPay.getInstance().pay(payParams(""));
        DralelinSdk.getInstance().setLoginResult(new AimiLoginResult("10086", "u1", "tester", "1001", "tsgame", "t"));
        // Empty, non-numeric and zero amounts each fail their own check in turn.
        for (String amount : new String[]{"", "six", "0"}) {
            AimiSdkPay.getInstance().pay(payParams(amount));
        }
        idle();
        assertEquals("[result 1 初始化成功, pay 11 支付参数不能为空 null, pay 11 用户必须登陆才能支付 null, "
                + "pay 11 支付金额不能为空 null, pay 11 支付金额必须为数字 null, pay 11 支付金额必须大于0 null]", events.toString());
        // The pause lets any stray order request reach the server before checking that none came.
        Thread.sleep(200);
        assertTrue(gate.received("/Mtapp/placeOrderV1").isEmpty());
    }

    // Job 4: role types 1, 2 and 3 go to the gate signed after login (other types don't); without
    // a login nothing is sent.
    @Test
    public void submitDataReportsRoleTypes123OnlyAfterLogin() throws Exception {
        init(true);
        // Before login there is no uid, so the report is refused and logged.
        AimiSdkAccount.getInstance().submitData(role("1"), activity);
        idle();
        assertTrue(log(), log().contains("角色上报失败,uid为空"));

        debugLogin("tester");
        // Type 4 is submitted too but must not reach the gate.
        for (String type : new String[]{"1", "2", "3", "4"}) {
            AimiRoleData data = role(type);
            // A role without its create time is reported all the same.
            if (type.equals("2")) data.getDataMap().remove(AimiRoleData.RoleCreateTime);
            AimiSdkAccount.getInstance().submitData(data, activity);
        }
        // Three reports are expected; the TreeSet below ignores the order they arrive in.
        waitFor("role reports", () -> gate.answers("/Mtapp/reportRole").size() == 3);
        String uid = DralelinSdk.getInstance().getLoginResult().getUid();
        Set<String> types = new TreeSet<>();
        for (int i = 0; i < 3; i++) {
            Map<String, String> sent = gate.received("/Mtapp/reportRole").get(i);
            types.add(sent.get("type"));
            assertEquals(uid, sent.get("uid"));
            assertEquals("1001", sent.get("channel"));
            assertEquals(0, gate.answers("/Mtapp/reportRole").get(i).getInt("code"));
        }
        assertEquals("[1, 2, 3]", types.toString());
        // Splitting with limit -1 gives one piece more than there are matches, so 4 pieces mean
        // three success lines were logged.
        waitFor("log", () -> log().split("角色上报成功！", -1).length == 4);
        // A pause before the final count would catch a late fourth report.
        Thread.sleep(200);
        assertEquals(3, gate.received("/Mtapp/reportRole").size());
    }

    // Job 5: exit asks first (cancel keeps the game, confirm ends it); protocol shows the terms.
    @Test
    public void debugExitAsksFirstAndProtocolShowsTheTerms() throws Exception {
        init(true);
        AimiSdkAccount.getInstance().exit(activity);
        idle();
        // The negative button cancels: the activity keeps running and the process is not killed.
        dialog("退出游戏").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        AimiSdkAccount.getInstance().exit(activity);
        idle();
        // Confirming finishes the activity and kills the process; ShadowProcess records the kill
        // instead of carrying it out.
        dialog("退出游戏").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        AimiSdkAccount.getInstance().onProtocol(activity);
        idle();
        // Only a fragment of the terms text is checked, not the whole message.
        assertTrue(shadowOf(dialog("用户协议")).getMessage().toString().contains("测试账号"));
    }
}
