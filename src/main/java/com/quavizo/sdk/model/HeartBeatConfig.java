package com.quavizo.sdk.model;

import org.json.JSONObject;

/**
 * The heartbeat part of the channel server's init answer: interval in seconds, the URL the
 * heartbeat goes to, the exit page path (relative to ApiConfig.sdkId) and the login state sent.
 */
public class HeartBeatConfig {

    private int interval;
    private String heartBeatUrl;
    private String exitPath;
    private int loginState;

    public HeartBeatConfig(JSONObject json) {
        interval = json.optInt("interval");
        heartBeatUrl = json.optString("url");
        exitPath = json.optString("exit_path");
        loginState = json.optInt("login_state");
    }

    public int getInterval() {
        return interval;
    }

    public String getHeartBeatUrl() {
        return heartBeatUrl;
    }

    public String getExitPath() {
        return exitPath;
    }

    public int getLoginState() {
        return loginState;
    }
}
