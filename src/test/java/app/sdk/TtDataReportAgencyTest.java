/*
 * Tests TtDataReportAgency under Robolectric. Each case stores a channel init answer in SDKModel
 * and starts AppLog against a freshly set-up activity. It then inspects AppLog's config, the
 * events GameReportHelper recorded and the activities the application was asked to start.
 * Companion apps are simulated by installing package records in the shadow package manager, and
 * the app's own meta-data supplies the tgid.
 */
package app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.game.GameReportHelper;
import com.quavizo.sdk.model.SDKModel;
import com.quavizo.sdk.model.SdkConfigModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Analytics reporting: AppLog start from the channel's init answer, page events and purchases. */
@RunWith(RobolectricTestRunner.class)
public class TtDataReportAgencyTest {

    private static final String REPORT_SCREEN = "com.quavizo.app.core.view.ReportTouTiaoDataActivity";
    /**
     * Opens the answer's outer object without closing it, so callers finish it. AID + "}" gives
     * {"extend":{"applog":{"aid":"612345"}}}, and appending more fields before the "}" adds
     * top-level keys such as package_names.
     */
    private static final String AID = "{\"extend\":{\"applog\":{\"aid\":\"612345\"}}";

    /**
     * Static state is cleared by reflection before each test: fresh singletons, a null AppLog
     * config, started set to false and an empty event list. That way one test's answer, start or
     * events cannot show up in the next.
     */
    @Before
    public void reset() throws Exception {
        set(TtDataReportAgency.class, "instance", null);
        set(SDKModel.class, "instance", null);
        set(AppLog.class, "config", null);
        set(AppLog.class, "started", false);
        GameReportHelper.getEvents().clear();
    }

    @Test
    public void initAppLogStartsAppLogWithTheServersAidAndTheTgid() throws Exception {
        metaData().putString("tgid", "tg42");
        start(AID + "}");
        assertTrue(AppLog.isStarted());
        // The aid from the server's answer replaces the one setTeaAgentConfig was given.
        assertEquals("612345", AppLog.getConfig().getAid());
        assertEquals("tg42", AppLog.getConfig().getChannel());

        // start runs again without a reset, and the assertion below shows that the second
        // initAppLog replaces the channel.
        metaData().remove("tgid");
        start(AID + "}");
        assertEquals("ea0000001", AppLog.getConfig().getChannel());
    }

    @Test
    public void nothingStartsOrIsReportedWithoutAidOrTeaAgent() throws Exception {
        start("{\"extend\":{\"applog\":{}}}");
        assertFalse(AppLog.isStarted());

        set(TtDataReportAgency.class, "instance", null);
        // Only the agency was renewed. This answer carries an aid and a companion app gets
        // installed, but setTeaAgentConfig is never called, so everything below runs without it.
        answer(AID + ",\"package_names\":[\"com.quavizo.companion\"]}");
        install("com.quavizo.companion");
        TtDataReportAgency agency = TtDataReportAgency.getInstance();
        agency.initAppLog(Robolectric.buildActivity(Activity.class).setup().get());
        agency.reportEvent("{\"event\":\"login\"}");
        agency.reportPurchase("alipay", "order-1", "6.00");
        assertFalse(AppLog.isStarted());
        assertTrue(GameReportHelper.getEvents().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void reportEventPrefersPayThenRegisterThenLoginAndHandsTheJsonToTheReportScreen() throws Exception {
        start(AID + ",\"package_names\":[\"com.quavizo.absent\",\"com.quavizo.companion\"]}");
        TtDataReportAgency agency = TtDataReportAgency.getInstance();
        agency.reportEvent("{\"event\":\"login\"}");
        // No companion app installed: the event is reported, no screen opens.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The login event from the not-installed case is dropped, so the list below holds only the
        // four jsons' events.
        GameReportHelper.getEvents().clear();

        install("com.quavizo.companion");
        // Each json lists lower-ranked event names under then, so the recorded names show which
        // event wins when several appear.
        String[] json = {"{\"event\":\"pay\",\"then\":\"register login\"}",
                "{\"event\":\"register\",\"then\":\"login\"}", "{\"event\":\"login\"}", "{\"event\":\"share\"}"};
        for (String each : json) {
            agency.reportEvent(each);
        }
        List<String> names = new ArrayList<>();
        for (Map<String, Object> event : GameReportHelper.getEvents()) {
            // Register and login events carry no payment_channel, hence the null in their names.
            names.add(event.get("event") + ":" + event.get("payment_channel"));
        }
        assertEquals("[purchase:alipay, purchase:wechat, register:null, login:null]", names.toString());
        // Every json reaches the report screen, also one that matched no event.
        Set<String> handed = new HashSet<>();
        // One started intent is taken per json and compared as a set, so the order in which the
        // screens were started does not matter.
        for (int i = 0; i < json.length; i++) {
            handed.add(nextReportScreen("com.quavizo.companion").getStringExtra("json_data"));
        }
        assertEquals(new HashSet<>(Arrays.asList(json)), handed);
    }

    @Test
    public void reportPurchaseReportsCentsAndOpensTheReportScreenWithTheOrder() throws Exception {
        // Without package_names in the answer the default companion app is asked for.
        start(AID + ",\"toutiao_limit_amount\":\"30\"}");
        install("com.tsdongyouxi.tsgame");
        TtDataReportAgency.getInstance().reportPurchase("alipay", "order-7", "19.99");

        List<Map<String, Object>> events = GameReportHelper.getEvents();
        // The single purchase call records two purchase events. 19.99 becomes 1999 in both, and
        // only the first is checked for its payment channel.
        assertEquals(2, events.size());
        for (Map<String, Object> event : events) {
            assertEquals("purchase", event.get("event"));
            assertEquals(1999, event.get("currency_amount"));
        }
        assertEquals("alipay", events.get(0).get("payment_channel"));
        Intent screen = nextReportScreen("com.tsdongyouxi.tsgame");
        assertEquals("purchase", screen.getStringExtra("action"));
        assertEquals("alipay", screen.getStringExtra("pay_way"));
        assertEquals("order-7", screen.getStringExtra("purchase_order_id"));
        assertEquals("19.99", screen.getStringExtra("purchase_order_amount"));
        assertEquals("30", screen.getStringExtra("limit_amount"));
    }

    /** The channel server's init answer stored as TsGameSDKApi stores it, then AppLog started. */
    private static void start(String answer) throws Exception {
        answer(answer);
        // Called before initAppLog; the second test leaves it out to show that AppLog then stays
        // off.
        TtDataReportAgency.getInstance().setTeaAgentConfig("game", 1);
        TtDataReportAgency.getInstance().initAppLog(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static void answer(String data) throws Exception {
        SDKModel.getInstance().setSDKInfo(new SdkConfigModel(new JSONObject(data)));
    }

    /**
     * Pops the next started intent and checks that it targets REPORT_SCREEN in the given package
     * as a view action tagged with this app's package. If no intent was started, this fails with a
     * NullPointerException.
     */
    private static Intent nextReportScreen(String packageName) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(packageName, intent.getComponent().getPackageName());
        assertEquals(REPORT_SCREEN, intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("sdk_" + RuntimeEnvironment.getApplication().getPackageName(), intent.getStringExtra("sdk_tag"));
        return intent;
    }

    /**
     * Registers a minimal package record, enough for the package manager to report the app as
     * installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Returns the app's own meta-data Bundle, edited in place so tgid can be added or removed
     * before initAppLog.
     */
    private static android.os.Bundle metaData() {
        String own = RuntimeEnvironment.getApplication().getPackageName();
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(own).applicationInfo.metaData;
    }

    /**
     * Writes a static field, hence the null target, and setAccessible lets it reach private
     * fields.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
