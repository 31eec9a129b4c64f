/*
 * Runs the game's MainActivity through GameSession and plays the channel pages' script by calling
 * the TsGameSdk bridge directly. Tests then check what the game was told, what the gate and
 * analytics received, and which screens finished. Each test starts its own session with the float
 * flag the channel server should send, and stop shuts both servers after it. Pages are built from
 * the intents the game starts, so a test meets login, pay, exit and user-centre pages in the order
 * the SDK opens them.
 */
package com.quavizo.sdk.ui;

import static com.quavizo.sdk.ui.GameSession.bridge;
import static com.quavizo.sdk.ui.GameSession.pressBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.bytedance.applog.game.GameReportHelper;
import com.dralelin.sdk.AimiSdkAccount;
import com.dralelin.sdk.AimiSdkPay;
import com.dralelin.sdk.base.AimiPayParams;
import com.quavizo.sdk.model.SDKModel;
import com.quavizo.sdk.platform.TsGameSDKApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;

import java.util.Map;

/** The channel's login, pay and exit pages and its float button, as the game uses them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPagesTest {

    /**
     * Session of the running test; one test replaces it mid-way to start again with another float
     * flag.
     */
    private GameSession s;

    @After
    public void stop() {
        s.stop();
    }

    @Test
    public void loginReportedByThePageLogsInThroughTheGate() throws Exception {
        s = GameSession.start("1");
        LoginWebActivity page = s.loginPage();
        String url = page.getIntent().getStringExtra("url");
        // The WebView loaded exactly the URL its intent carried.
        assertEquals(url, shadowOf(GameSession.webView(page)).getLastLoadedUrl());
        assertTrue(url, url.startsWith(SDKModel.getInstance().getSDKInfo().getLoginUrl() + "?"));

        // The page's event goes to the analytics before the login is reported.
        bridge(page).reportEvent("{\"event\":\"login\"}");
        bridge(page).loginSuccess("player1", "sign-1", 18, "13800000000", "tok-1", "u1");
        // Code 4 comes first, then the login result carrying the page's username.
        s.await("result 4");
        s.await("login player1");
        // The gate gets the page's sign as the token.
        Map<String, String> sent = s.gate.received("/Mtapp/login").get(0);
        assertEquals("player1", sent.get("username"));
        assertEquals("sign-1", sent.get("token"));
        // The page closes itself once the login is done.
        assertTrue(page.isFinishing());
        // The heartbeat runs for the user the page reported.
        assertEquals("u1", SDKModel.getInstance().getUserInfo().getUserId());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeartBeatService.class.getName(), service.getComponent().getClassName());
        // The page's event went to the analytics (TeaAgent is on: the server's answer has an aid).
        assertEquals("login", GameReportHelper.getEvents().get(0).get("event"));
    }

    @Test
    public void loginFailureGivesCode5AndBackOrTheQuestionButtonCancel() throws Exception {
        s = GameSession.start("1");
        LoginWebActivity page = s.loginPage();
        // A failure gives code 5, closes the page and sends nothing to the gate.
        bridge(page).loginFailure("账号已冻结");
        s.await("result 5");
        assertTrue(page.isFinishing());
        assertTrue(s.gate.received("/Mtapp/login").isEmpty());

        page = s.loginPage();
        // Back closes the page without reporting anything.
        pressBack(page);
        assertTrue(page.isFinishing());
        // A login left by back also keeps the float button away.
        assertFalse(SDKModel.getInstance().isIsShowFloat());

        page = s.loginPage();
        // The question button closes the page as well.
        page.findViewById(GameSession.id(page, "id_iv_question")).performClick();
        assertTrue(page.isFinishing());
        // Cancel reports nothing to the game.
        assertEquals("[result 1, result 5]", s.reported.toString());

        // The float that back turned off comes back once the player allows it on a page's ask.
        s.controller.pause().resume();
        assertNull(s.floatButton());
        page = s.loginPage();
        // The page's request opens the overlay settings screen for this package and waits for a
        // result.
        bridge(page).requestFloatWindow();
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:" + page.getPackageName(), request.intent.getDataString());
        // The permission is granted in the shadow before the result returns; the page then
        // finishes and the next resume shows the float again.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());
        s.controller.pause().resume();
        assertTrue(s.floatButton() != null);
    }

    @Test
    public void payPageGetsTheOrderAndSuccessGivesTheOrderId() throws Exception {
        s = GameSession.start("1");
        s.loggedIn();
        // pay places the order through the gate, then opens a type 1 page on the pay URL.
        AimiSdkPay.getInstance().pay(order("6.00"));
        LoginWebActivity page = s.nextPage(1);
        // The order id is taken from the gate's own answer to placeOrderV1.
        String orderId = s.gate.answers("/Mtapp/placeOrderV1").get(0).getJSONObject("data").getString("orderid");
        // TSGame games leave paytoken unset: it goes out as the "null" that the signature counts.
        assertEquals("null", s.gate.received("/Mtapp/placeOrderV1").get(0).get("paytoken"));
        // The pay URL carries the order id, the amount, the role id, and the login's username with
        // its sign as token.
        Uri url = Uri.parse(page.getIntent().getStringExtra("url"));
        assertTrue(url.toString().startsWith(SDKModel.getInstance().getSDKInfo().getPayUrl()));
        assertEquals(orderId, url.getQueryParameter("out_trade_no"));
        assertEquals("6.00", url.getQueryParameter("amount"));
        assertEquals("r-7", url.getQueryParameter("role_id"));
        assertEquals("player1", url.getQueryParameter("username"));
        assertEquals("sign-1", url.getQueryParameter("token"));

        // paySuccess gives code 10 with the gate's order id as the external trade number.
        bridge(page).paySuccess(orderId, "alipay", "6.00");
        s.await("pay 10 " + orderId);
        assertTrue(page.isFinishing());
        // The paid order is reported to the analytics in cents.
        Map<String, Object> purchase = GameReportHelper.getEvents().get(0);
        assertEquals("purchase", purchase.get("event"));
        assertEquals("alipay", purchase.get("payment_channel"));
        // The amount 6.00 becomes the integer 600.
        assertEquals(600, purchase.get("currency_amount"));
    }

    @Test
    public void payFailureGives11AndCancelOrBackGive20() throws Exception {
        s = GameSession.start("1");
        s.loggedIn();
        AimiSdkPay.getInstance().pay(order("6.00"));
        // payFailure gives 11 with no trade number; cancel and back both give 20.
        bridge(s.nextPage(1)).payFailure("余额不足");
        s.await("pay 11 null");
        AimiSdkPay.getInstance().pay(order("6.00"));
        bridge(s.nextPage(1)).cancel();
        s.await("pay 20 null");
        // Cleared because pay 20 null is already in the list, which would let the back case pass
        // at once.
        s.reported.clear();
        AimiSdkPay.getInstance().pay(order("6.00"));
        pressBack(s.nextPage(1));
        s.await("pay 20 null");
    }

    /**
     * Role id r-7 is what the pay URL must echo; the amount is the only value callers pass in.
     */
    private static AimiPayParams order(String amount) {
        AimiPayParams p = new AimiPayParams();
        p.setAmount(amount);
        p.setRoleid("r-7");
        p.setRolename("剑客");
        p.setServerid("3");
        p.setServername("三服");
        p.setProductid("p-60");
        p.setProductname("60元宝");
        p.setRemarks("r");
        p.setRoleCreateTime("1700000000");
        return p;
    }

    @Test
    public void exitFromBackPressFinishesTheGameAndKillsTheProcess() throws Exception {
        s = GameSession.start("1");
        // Clears the shadow's record of killed processes so the check below sees only this test.
        ShadowProcess.clearKilledProcesses();
        // Back on the game opens the exit page as a type 1 page on the exit URL instead of closing
        // the game.
        s.game.onBackPressed();
        LoginWebActivity page = s.nextPage(1);
        String url = page.getIntent().getStringExtra("url");
        assertTrue(url, url.startsWith(SDKModel.getInstance().getSDKInfo().getExitUrl() + "?"));

        // exitGame finishes the page and the game and kills this process, which the shadow
        // records.
        bridge(page).exitGame();
        assertTrue(page.isFinishing());
        assertTrue(s.game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void continueOrCancelOnTheExitPageLeavesTheGameRunning() throws Exception {
        s = GameSession.start("1");
        ShadowProcess.clearKilledProcesses();
        AimiSdkAccount.getInstance().exit(s.game);
        LoginWebActivity page = s.nextPage(1);
        // continueGame, cancel and back each close the exit page and leave the game and process
        // running.
        bridge(page).continueGame();
        assertTrue(page.isFinishing());
        AimiSdkAccount.getInstance().exit(s.game);
        bridge(s.nextPage(1)).cancel();
        AimiSdkAccount.getInstance().exit(s.game);
        pressBack(s.nextPage(1));
        assertFalse(s.game.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void floatButtonFollowsTheGameAndOpensTheUserCentre() throws Exception {
        s = GameSession.start("1");
        s.controller.pause();
        // The SDK keeps the last lifecycle step with the activity's simple name.
        assertEquals("pause MainActivity", TsGameSDKApi.getInstance().getLastStat());
        s.controller.resume();
        assertEquals("resume MainActivity", TsGameSDKApi.getInstance().getLastStat());
        TextView button = s.floatButton();
        assertEquals(View.VISIBLE, button.getVisibility());
        // Stop hides the button; restart and resume show it again.
        s.controller.pause().stop();
        assertEquals(View.GONE, button.getVisibility());
        s.controller.restart().resume();
        assertEquals(View.VISIBLE, button.getVisibility());

        // The float button opens a type 0 page with the user-centre URL and the service info from
        // the server's answer.
        LoginWebActivity page = s.userCentre();
        Intent intent = page.getIntent();
        assertEquals(SDKModel.getInstance().getSDKInfo().getUserCenterUrl(), intent.getStringExtra("url"));
        assertEquals(SDKModel.getInstance().getSDKInfo().getKefuInfo(), intent.getStringExtra("kefuInfo"));
        // The page hides the button while it shows.
        assertEquals(View.GONE, button.getVisibility());

        // reLogin from the page reaches the game as switch 28 and closes the page.
        bridge(page).reLogin();
        s.await("switch 28");
        assertTrue(page.isFinishing());
    }

    @Test
    public void floatButtonIsDestroyedWhenTheServerSaysNo() throws Exception {
        s = GameSession.start("1");
        s.controller.pause().resume();
        assertTrue(s.floatButton() != null);
        // With the flag off, the next resume removes the button; a server answer of 0 means none
        // is ever shown.
        SDKModel.getInstance().setIsShowFloat(false);
        s.controller.pause().resume();
        assertNull(s.floatButton());

        s.stop();
        s = GameSession.start("0");
        s.controller.pause().resume();
        assertNull(s.floatButton());
    }
}
