/*
 * Parses the init answer's data object once, in the constructor, and the fields are set nowhere
 * else. String fields come from optString, so a missing key reads as "" rather than null. The
 * nested parts (package list, heartbeat, extend) stay null when their key is absent or holds the
 * wrong JSON type. TsGameSDKApi.init builds the model and stores it in SDKModel.
 */
package com.quavizo.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel's settings from the channel server's init answer ("data"). Switches are "1" (on) or
 * "0" (off).
 */
public class SdkConfigModel {

    private String gameId;
    private String loginUrl;
    private String payUrl;
    private String exitUrl;
    private String userCenterUrl;
    private String quickLoginUrl;
    private String kefuInfo;
    /**
     * Compared with "1" by TsGameSDKApi.init to set SDKModel's float flag; any other value, ""
     * included, leaves it off.
     */
    private String showFloat;
    private String showTitleBar;
    private String showQuestionButton;
    private List<String> packageNames;
    private String toutiaoLimitAmount;
    private HeartBeatConfig heartBeatConfig;
    private ExtendInfo extend;

    public SdkConfigModel(JSONObject data) {
        gameId = data.optString("gameid");
        loginUrl = data.optString("login_url");
        payUrl = data.optString("pay_url");
        exitUrl = data.optString("exit_url");
        userCenterUrl = data.optString("user_center_url");
        quickLoginUrl = data.optString("quick_login_url");
        kefuInfo = data.optString("kefu_info");
        showFloat = data.optString("show_float");
        showTitleBar = data.optString("show_title_bar");
        showQuestionButton = data.optString("show_question_button");
        toutiaoLimitAmount = data.optString("toutiao_limit_amount");
        // Left null when the answer names none, so TtDataReportAgency falls back to its default.
        JSONArray names = data.optJSONArray("package_names");
        if (names != null) {
            packageNames = new ArrayList<>();
            // Entries keep the array's order.
            for (int i = 0; i < names.length(); i++) {
                packageNames.add(names.optString(i));
            }
        }
        // optJSONObject gives null for a missing key or a non-object value, so heartBeatConfig
        // stays null in either case.
        JSONObject heartBeat = data.optJSONObject("heartbeat");
        if (heartBeat != null) {
            heartBeatConfig = new HeartBeatConfig(heartBeat);
        }
        // Null extend means TsGameSDKApi.init skips the AppLog setup.
        JSONObject extendJson = data.optJSONObject("extend");
        if (extendJson != null) {
            extend = new ExtendInfo(extendJson);
        }
    }

    public String getGameId() {
        return gameId;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public String getExitUrl() {
        return exitUrl;
    }

    public String getUserCenterUrl() {
        return userCenterUrl;
    }

    public String getQuickLoginUrl() {
        return quickLoginUrl;
    }

    public String getKefuInfo() {
        return kefuInfo;
    }

    public String getShowFloat() {
        return showFloat;
    }

    public String getShowTitleBar() {
        return showTitleBar;
    }

    public String getShowQuestionButton() {
        return showQuestionButton;
    }

    public List<String> getPackageNames() {
        return packageNames;
    }

    public String getToutiaoLimitAmount() {
        return toutiaoLimitAmount;
    }

    public HeartBeatConfig getHeartBeatConfig() {
        return heartBeatConfig;
    }

    public ExtendInfo getExtend() {
        return extend;
    }

    /**
     * Settings of services beside the channel; "applog" holds the AppLog (analytics) aid.
     */
    public static class ExtendInfo {

        /**
         * Null when "applog" is missing or not an object; init then skips the AppLog setup.
         */
        private AppLogConfig appLogConfig;

        public ExtendInfo(JSONObject json) {
            JSONObject appLog = json.optJSONObject("applog");
            if (appLog != null) {
                appLogConfig = new AppLogConfig(appLog);
            }
        }

        public AppLogConfig getAppLogConfig() {
            return appLogConfig;
        }
    }

    /**
     * The "applog" object. The aid is read as text even when the JSON holds a number, and
     * TsGameSDKApi.init parses it back to an int.
     */
    public static class AppLogConfig {

        private String aid;

        public AppLogConfig(JSONObject json) {
            // "" when missing, which TsGameSDKApi.init treats the same as having no AppLog.
            aid = json.optString("aid");
        }

        public String getAid() {
            return aid;
        }
    }
}
