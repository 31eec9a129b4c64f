/*
 * Reports game events to the AppLog analytics library and forwards the same data by intent to a
 * report activity in another installed app. One lazily created singleton holds the settings.
 * setTeaAgentConfig turns AppLog reporting on and must run before initAppLog, which starts AppLog
 * and also stores the Context and sdkTag that launchReportActivity later reads. So initAppLog must
 * run before any report that reaches an activity launch. The other setters and getters only hold
 * values for callers.
 */
package app.sdk;

import app.sdk.util.ChannelHelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.quavizo.sdk.model.SDKModel;
import com.quavizo.sdk.model.SdkConfigModel;
import com.quavizo.sdk.utils.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class TtDataReportAgency {
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile TtDataReportAgency instance;
    private Context context;
    private String appName;
    private String extraInfo;
    /**
     * Starts as the appId from setTeaAgentConfig. initAppLog replaces it with the aid from the
     * SDK's extend config.
     */
    private String aid;
    private String channelInfo;
    private String packageName;
    private String sdkTag;
    /**
     * Set only by setTeaAgentConfig. It gates AppLog startup in initAppLog, the AppLog part of
     * reportPurchase, and all of reportEvent.
     */
    private boolean teaAgentEnabled = false;
    private boolean umengEnabled = false;
    private int sdkType;
    /**
     * Starts at 1 and is only read or written through its getter and setter.
     */
    private int reportLevel = 1;

    private TtDataReportAgency() {
    }

    public static TtDataReportAgency getInstance() {
        // The outer check skips locking once the instance exists. The inner check, made under the
        // class lock, stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (TtDataReportAgency.class) {
                if (instance == null) {
                    instance = new TtDataReportAgency();
                }
            }
        }
        return instance;
    }

    /**
     * Only records values and turns reporting on. AppLog does not start until initAppLog runs.
     */
    public void setTeaAgentConfig(String appName, int appId) {
        this.appName = appName;
        this.aid = String.valueOf(appId);
        this.teaAgentEnabled = true;
        Log.d("TtDataReportAgency", "setTeaAgentConfig开始------------");
        Log.d("TtDataReportAgency", "TeaAgent_AppName:" + this.appName);
        Log.d("TtDataReportAgency", "TeaAgent_Aid:" + this.aid);
        Log.d("TtDataReportAgency", "TeaAgentEnable:" + this.teaAgentEnabled);
    }

    public int getSdkType() {
        return this.sdkType;
    }

    /**
     * The argument is ignored. The method only sets the flag that reportPurchase reads.
     */
    public void enableUmeng(String str) {
        this.umengEnabled = true;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public void setSdkType(int sdkType) {
        this.sdkType = sdkType;
    }

    public String getChannelInfo() {
        return this.channelInfo;
    }

    public void setChannelInfo(String channelInfo) {
        this.channelInfo = channelInfo;
    }

    /**
     * Always stores the context, package name and sdkTag, even when the TeaAgent flag is off, so
     * launchReportActivity has them. AppLog starts only if the flag is on and the extend config
     * has a non-empty aid. Otherwise the method returns quietly and AppLog stays uninitialized.
     */
    public void initAppLog(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        this.sdkTag = "sdk_" + this.packageName;
        if (this.teaAgentEnabled) {
            SdkConfigModel.ExtendInfo extend = SDKModel.getInstance().getExtend();
            if (extend == null || extend.getAppLogConfig() == null || TextUtils.isEmpty(extend.getAppLogConfig().getAid())) {
                return;
            }
            String tgId = ChannelHelper.getTgid(context);
            // An empty channel id falls back to a fixed default, so InitConfig always gets a
            // channel.
            if (TextUtils.isEmpty(tgId)) {
                tgId = "ea0000001";
            }
            this.aid = extend.getAppLogConfig().getAid();
            Logger.d("AppLog init TeaAgent_Aid: " + this.aid + ",channel: " + tgId);
            InitConfig config = new InitConfig(this.aid, tgId);
            config.setUriConfig(0);
            // IMEI and MAC collection are off, auto tracking and play events are on, and library
            // log output goes to Log.e under the AppLog tag.
            config.setImeiEnable(false);
            config.setAutoTrackEnabled(true);
            config.setMacEnable(false);
            config.setLogger((message, throwable) -> Log.e("AppLog", message, throwable));
            config.setLogEnable(true);
            config.setEnablePlay(true);
            // BDConvert is set up with the AppLog instance before AppLog.init and AppLog.start
            // begin collecting with this config.
            BDConvert.getInstance().init(context, AppLog.getInstance());
            AppLog.init(context, config);
            AppLog.start();
        }
    }

    public void onAppStart(Context context) {
    }

    public void onAppStop(Context context) {
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * amount must parse as a double, or a NumberFormatException is thrown. It is rounded to whole
     * cents: "19.99" gives 1999 cents.
     */
    public void reportPurchase(String payWay, String orderId, String amount) {
        if (this.teaAgentEnabled) {
            // The amount is parsed before any event is sent, so an unparseable amount throws with
            // nothing reported.
            double amountValue = Double.parseDouble(amount);
            String timestamp = System.currentTimeMillis() + "";
            int amountInCents = (int) Math.round(amountValue * 100.0d);
            GameReportHelper.onEventPurchase("SDK", "Purchase", timestamp, 1, payWay, "¥", true, amountInCents);
            GameReportHelper.onEventPurchase("SDK", "Purchase", System.currentTimeMillis() + "", 1, "wechat", "¥", true, amountInCents);
            Logger.d("TeaAgent Purchase------pay_way = " + payWay);
            // The intent carries the amount as the caller's original string, not the cents value,
            // along with the limit amount taken from SDKModel.
            Intent intent = new Intent();
            intent.putExtra("action", "purchase");
            intent.putExtra("pay_way", payWay);
            intent.putExtra("purchase_order_id", orderId);
            intent.putExtra("purchase_order_amount", amount);
            intent.putExtra("limit_amount", SDKModel.getInstance().getToutiaoLimitAmount());
            launchReportActivity(intent);
        }
        if (this.umengEnabled) {
            if (!payWay.equalsIgnoreCase("alipay")) {
                payWay.equalsIgnoreCase("wechat");
            }
            try {
                Logger.d("UMeng Purchase------pay_way = " + payWay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void reportEvent(String json) {
        if (this.teaAgentEnabled) {
            Logger.d("TeaAgent Json------sdk_" + this.packageName);
            Logger.d("TeaAgent Json------json_data = " + json);
            // Matching is by substring and runs in the order pay, register, login. A json that
            // contains both "pay" and "login" is therefore reported only as a purchase. The
            // purchase events use a fixed amount of 1.
            if (json.contains("pay")) {
                // 充值SDK
                GameReportHelper.onEventPurchase("SDK", "bt", System.currentTimeMillis() + "", 1, "alipay", "¥", true, 1);
                GameReportHelper.onEventPurchase("SDK", "bt", System.currentTimeMillis() + "", 1, "wechat", "¥", true, 1);
            } else if (json.contains("register")) {
                // 注册SDK
                GameReportHelper.onEventRegister("SDK", true);
            } else if (json.contains("login")) {
                // 登录SDK
                GameReportHelper.onEventLogin("SDK", true);
            }
            // The json is forwarded whether or not any keyword matched.
            Intent intent = new Intent();
            intent.putExtra("json_data", json);
            launchReportActivity(intent);
        }
    }

    /**
     * Tries the packages from SDKInfo in list order, launches the report activity in the first one
     * that is installed, then stops. If none is installed, nothing happens. A null list falls back
     * to a single built-in package. Any exception, including one from startActivity, is caught and
     * printed, so the caller never sees it.
     */
    public void launchReportActivity(Intent intent) {
        try {
            List<String> sdkPackagenames = SDKModel.getInstance().getSDKInfo().getPackageNames();
            if (sdkPackagenames == null) {
                sdkPackagenames = new ArrayList<>();
                sdkPackagenames.add("com.tsdongyouxi.tsgame");
            }
            for (String sdkPackagename : sdkPackagenames) {
                if (isPackageInstalled(this.context, sdkPackagename)) {
                    // These calls change the caller's intent in place, setting its action and
                    // adding the sdk tag and channel id.
                    intent.setAction("android.intent.action.VIEW");
                    intent.putExtra("sdk_tag", this.sdkTag);
                    intent.putExtra("sdk_tgid", ChannelHelper.getTgid(this.context));
                    Logger.d("打开AppActivity");
                    startReportActivity(intent, sdkPackagename);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startReportActivity(Intent intent, String targetPackage) {
        // The component is explicit, so only this activity class in the target package receives
        // the intent.
        intent.setComponent(new ComponentName(targetPackage, "com.quavizo.app.core.view.ReportTouTiaoDataActivity"));
        this.context.startActivity(intent);
    }

    /**
     * Returns true only when the package manager knows the name. A NameNotFoundException means the
     * package is not installed, and an empty name returns false without any lookup.
     */
    private static boolean isPackageInstalled(Context context, String packagename) {
        if (TextUtils.isEmpty(packagename)) {
            return false;
        }
        boolean installed = false;
        try {
            context.getPackageManager().getApplicationInfo(packagename, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    public int getReportLevel() {
        return reportLevel;
    }

    public void setReportLevel(int level) {
        this.reportLevel = level;
    }
}
