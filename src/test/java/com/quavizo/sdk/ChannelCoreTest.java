/*
 * Drives the channel SDK through DralelinSdk under Robolectric against a ChannelServer and a
 * GateServer started on free local ports. Each test then checks what the server received, the
 * static state left in ApiConfig, SDKModel and AppLog, and what the listener reported. setUp
 * clears that static state by reflection before each test, and tearDown clears it again after
 * stopping both servers, so no test sees another's singletons. Answers arrive through await, which
 * idles the main looper until a condition holds. initGame and logIn chain the dialog, init and
 * login-page steps that most tests need first.
 */
package com.quavizo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.sdk.ApiConfig;
import app.sdk.TtDataReportAgency;

import com.bytedance.applog.AppLog;
import com.dralelin.gate.GateServer;
import com.dralelin.sdk.AimiSdkAccount;
import com.dralelin.sdk.DralelinSdk;
import com.dralelin.sdk.TSGameSDKAdapter;
import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.platform.AimiSdkResultListener;
import com.quavizo.sdk.callback.InstructionCallBack;
import com.quavizo.sdk.model.SDKModel;
import com.quavizo.sdk.platform.TsGameSDKApi;
import com.quavizo.sdk.ui.ExitWebActivity;
import com.quavizo.sdk.ui.HeartBeatService;
import com.quavizo.sdk.ui.JavaScriptinterface;
import com.quavizo.sdk.ui.LoginWebActivity;
import com.quavizo.server.ChannelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The TSGame channel's init, role data and heartbeat, as the game reaches them through DralelinSdk. */
@RunWith(RobolectricTestRunner.class)
public class ChannelCoreTest {

    /**
     * Channel server the SDK inits against; its requests(path) lists are what tests check, and two
     * tests stop it so init cannot reach it.
     */
    private ChannelServer server;
    private GateServer gate;
    /**
     * Base URL returned by start(0); tests expect it as ApiConfig.sdkId and as the prefix of the
     * login and exit page URLs.
     */
    private String base;
    /**
     * Gate URL written into the SDK's version info by initGame, so later gate calls reach the
     * local GateServer.
     */
    private String gateUrl;
    /**
     * A plain Activity taken through its lifecycle by setup; init, login and role reports are all
     * given this activity.
     */
    private Activity activity;
    /**
     * Filled by listener() in arrival order; tests compare either its first entries or the whole
     * list.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears singletons an earlier test may have left before any server or activity is made.
        resetChannel();
        server = new ChannelServer();
        // Port 0 lets the server take any free port; the returned base URL becomes the only entry
        // of ApiConfig.baseUrls.
        base = server.start(0);
        ApiConfig.baseUrls = new String[]{base};
        // Built with the same constructor string as GameSession's gate.
        gate = new GateServer("d7f3a9c2e5b14f08a6c1e2d9b0f4c7a3");
        gateUrl = gate.start(0);
        // setup runs create, start and resume, so the activity is resumed before init shows its
        // dialog.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Both servers stop first, then the reset leaves the static state empty for whatever runs
        // next.
        server.stop();
        gate.stop();
        resetChannel();
    }

    /**
     * Sets each listed static field to null, or to false for the boolean AppLog.started, so no
     * singleton or analytics start state carries over; a wrong field name throws and fails setUp
     * or tearDown.
     */
    private static void resetChannel() throws Exception {
        for (Object[] field : new Object[][]{{SDKModel.class, "instance"}, {TsGameSDKApi.class, "instance"},
                {TSGameSDKAdapter.class, "instance"}, {TtDataReportAgency.class, "instance"},
                {AppLog.class, "config"}, {AppLog.class, "started"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            // A primitive boolean field cannot take null, so it gets false; AppLog.config and each
            // instance field get null.
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        // These two are public statics, so they are reset directly rather than by reflection.
        ApiConfig.sdkId = null;
        ApiConfig.initialized = false;
    }

    @Test
    public void initAsksFirstThenReportsCode1AndRegistersTheRelogin() {
        // init shows the instruction dialog first; the looper is idled so the dialog is posted
        // before it is read.
        DralelinSdk.getInstance().init(activity, listener());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Nothing goes to the init path while the dialog waits for the player.
        assertTrue(server.requests(ApiConfig.initPath).isEmpty());

        // Agreeing starts the HTTP init; await idles the looper until the listener has something.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !results.isEmpty());

        assertEquals("result 1", results.get(0));
        // The init request carries the game's appid, 2088.
        assertEquals("2088", server.requests(ApiConfig.initPath).get(0).get("appid"));
        // sdkId ends up as the base URL that answered, here the only one configured.
        assertEquals(base, ApiConfig.sdkId);
        assertTrue(ApiConfig.initialized);
        assertTrue(SDKModel.getInstance().isInit());
        assertTrue(SDKModel.getInstance().isIsShowFloat());
        // The login URL in the answer is built on that same base URL.
        assertEquals(base + "page/login", SDKModel.getInstance().getSDKInfo().getLoginUrl());
        // The answer's AppLog aid started the analytics.
        assertTrue(AppLog.isStarted());
        assertEquals("20001", AppLog.getConfig().getAid());

        // The relogin callback that init registered reaches the listener as switch code 28.
        TsGameSDKApi.getInstance().getReLoginCallBack().onReLogin();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("switch 28", results.get(1));
    }

    @Test
    public void initReportsCode2WhenNoServerAnswers() {
        // With the only server stopped, init gets no answer, reports code 2, leaves both init
        // flags false and registers no relogin callback.
        server.stop();
        initGame();
        assertEquals(Arrays.asList("result 2"), results);
        assertFalse(SDKModel.getInstance().isInit());
        assertFalse(ApiConfig.initialized);
        assertNull(TsGameSDKApi.getInstance().getReLoginCallBack());
    }

    @Test
    public void initMovesOnToTheNextServerWhenOneFailsOrAnswersNoJson() throws Exception {
        // A server started and stopped at once yields a base URL on which nothing answers.
        ChannelServer gone = new ChannelServer();
        String goneBase = gone.start(0);
        gone.stop();
        // The second base URL answers with an HTML page.
        ApiConfig.baseUrls = new String[]{goneBase, base + "page/", base};
        initGame();
        assertEquals("result 1", results.get(0));
        assertEquals(base, ApiConfig.sdkId);
        // The stopped base never reaches this server, the HTML base hits page/ plus the init path
        // and the real base hits the init path, so the two counts add up to 2.
        assertEquals(2, server.requests(ApiConfig.initPath).size() + server.requests("page/" + ApiConfig.initPath).size());
    }

    @Test
    public void disagreeingGivesCancelOnly() {
        final List<String> told = new ArrayList<>();
        // The dialog is shown directly without init, so only the callback's choice is checked.
        TsGameSDKApi.getInstance().showInstructionDialog(activity, "2088", "key", new InstructionCallBack() {
            @Override
            public void onInstructionSuccess() {
                told.add("success");
            }

            @Override
            public void onInstructionFailure(String msg) {
                told.add("failure");
            }

            @Override
            public void onInstructionCancel() {
                told.add("cancel");
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must call onInstructionCancel alone and close the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cancel"), told);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void roleTypesGoToGameRoleAndGameDataWithTheLoginsNameAndSign() {
        initGame();
        logIn("u1", "player1", "sign-1");
        // Type 1 is the role creation report, types 2 and 3 refresh game data; levels 10, 11 and
        // 12 tell the three reports apart on the server.
        AimiSdkAccount.getInstance().submitData(role("1", "10"), activity);
        AimiSdkAccount.getInstance().submitData(role("2", "11"), activity);
        AimiSdkAccount.getInstance().submitData(role("3", "12"), activity);
        // The reports complete on other threads; the SDK's log lines show when one creation and
        // two refresh answers are in.
        await(() -> logged("gameRole Ok !") == 1 && logged("reFreshGameData Ok !") == 2);

        Map<String, String> created = server.requests(ApiConfig.gameRolePath).get(0);
        assertEquals("player1", created.get("username"));
        assertEquals("sign-1", created.get("token"));
        assertEquals("2088", created.get("gameid"));
        assertEquals("r1", created.get("role_id"));
        // The creation report sends no op field, unlike the refreshes.
        assertNull(created.get("op"));
        // Refreshes may arrive in either order, so they are compared as a set of
        // op:level:username:token; type 2 (level 11) sent op 1 and type 3 (level 12) op 2.
        HashSet<String> refreshed = new HashSet<>();
        for (Map<String, String> data : server.requests(ApiConfig.gameDataPath)) {
            refreshed.add(data.get("op") + ":" + data.get("game_level") + ":" + data.get("username") + ":" + data.get("token"));
        }
        assertEquals(new HashSet<>(Arrays.asList("1:11:player1:sign-1", "2:12:player1:sign-1")), refreshed);
    }

    @Test
    public void aRefusedRoleReportReachesTheCallbackAsFailure() {
        initGame();
        // No login yet: the report lacks username and token.
        AimiSdkAccount.getInstance().submitData(role("1", "10"), activity);
        // The server's refusal text ends up in the SDK log as a gameRole failure line.
        await(() -> logged("gameRole failure : missing username") == 1);
    }

    @Test
    public void heartbeatRunsEveryIntervalAndAnOfflineAnswerOpensTheExitPage() {
        // Set to 5 to match the 5-second idleFor steps below.
        server.heartBeatInterval = 5;
        initGame();
        // The server knows u1, so heartbeats for it come back as online until removeUser.
        server.addUser("u1");
        logIn("u1", "player1", "sign-1");
        // Login starts HeartBeatService; Robolectric only records that intent, so the service is
        // built from it and given a start command here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeartBeatService.class.getName(), started.getComponent().getClassName());
        ServiceController<HeartBeatService> service = Robolectric.buildService(HeartBeatService.class, started)
                .create().startCommand(0, 1);
        // The first heartbeat goes out on start, with the uid and username from the login.
        await(() -> server.requests("heartbeat").size() == 1);
        assertEquals("u1", server.requests("heartbeat").get(0).get("uid"));
        assertEquals("player1", server.requests("heartbeat").get(0).get("username"));

        // Advancing the main looper by one interval sends the second heartbeat; while u1 is online
        // no page opens and the service keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> server.requests("heartbeat").size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // With u1 gone, the next heartbeat answer makes the service stop itself and open the exit
        // page with back forbidden.
        server.removeUser("u1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExitWebActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals(base + "page/exit", exit.getStringExtra("url"));
        assertTrue(exit.getBooleanExtra("forbid_Go_Back", false));
    }

    @Test
    public void logoutEndsTheChannelSessionAndReportsCode8() {
        initGame();
        logIn("u1", "player1", "sign-1");
        // logout reports code 8 after init's code 1, clears the user info and stops the heartbeat
        // service; login's code 4 is dropped by the listener.
        AimiSdkAccount.getInstance().logout(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("result 1", "result 8"), results);
        assertNull(SDKModel.getInstance().getUserInfo());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(HeartBeatService.class.getName(), stopped.getComponent().getClassName());
    }

    /** DralelinSdk.init as the game calls it, the player agreeing, until the init result. */
    private void initGame() {
        DralelinSdk.getInstance().init(activity, listener());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !results.isEmpty());
        // Set only after init has given its result, so the login and later calls go to the local
        // GateServer.
        DralelinSdk.getInstance().getSDKVersionInfo().gateUrl = gateUrl;
    }

    /** The game's login; the login page (played here: no page script runs) reports the user. */
    private void logIn(String uid, String username, String sign) {
        AimiSdkAccount.getInstance().login(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The login opens LoginWebActivity from the activity; it is built here from the recorded
        // intent.
        Intent page = shadowOf(activity).getNextStartedActivity();
        LoginWebActivity web = Robolectric.buildActivity(LoginWebActivity.class, page).setup().get();
        // The page URL is the server's login URL with gameid 2088 as its first query parameter.
        assertTrue(page.getStringExtra("url").startsWith(base + "page/login?gameid=2088"));
        WebView webView = web.findViewById(web.getResources().getIdentifier("cy_wv_load_page", "id", web.getPackageName()));
        // The page's bridge is the object registered under TsGameSdk; calling it plays the page's
        // part.
        JavaScriptinterface bridge = (JavaScriptinterface) shadowOf(webView).getJavascriptInterface("TsGameSdk");
        // The sign passed here is what the role reports later send as token.
        bridge.loginSuccess(username, sign, 18, "", "token-" + uid, uid);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Role data that varies only in type and level; role id r1 is what the creation report sends
     * as role_id.
     */
    private static AimiRoleData role(String type, String level) {
        AimiRoleData role = new AimiRoleData();
        role.setRoleType(type);
        role.setServerId("3");
        role.setServerName("S3");
        role.setRoleId("r1");
        role.setRoleName("hero");
        role.setLevel(level);
        role.setRoleCreateTime("1700000000");
        return role;
    }

    /**
     * Counts exact matches among messages logged under DralelinSdk.TAG; within a test the counts
     * only grow, so callers wait for exact values.
     */
    private static int logged(String msg) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DralelinSdk.TAG)) {
            count += msg.equals(item.msg) ? 1 : 0;
        }
        return count;
    }

    /** Waits for work on okhttp's threads, running what they post to the main looper. */
    private static void await(BooleanSupplier done) {
        // A 15-second limit for the local HTTP round trips; past it the assertion fails the test.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each pass runs work posted to the main looper, then sleeps 20 ms so pool threads can
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    private AimiSdkResultListener listener() {
        return new AimiSdkResultListener() {
            @Override
            public void onResult(int code, String msg) {
                // Only codes 1, 2, 8 and 9 are kept, so other codes such as login's 4 leave
                // results unchanged and the exact list checks hold.
                if (code == 1 || code == 2 || code == 8 || code == 9) {
                    results.add("result " + code);
                }
            }

            @Override
            public void onLoginResult(AimiLoginResult result) {
            }

            @Override
            public void onPayResult(AimiPayResult result) {
            }

            @Override
            public void onSwitchAccountResult(int code, AimiLoginResult result, String msg) {
                // Every switch code is kept; the relogin check expects 28.
                results.add("switch " + code);
            }
        };
    }
}
