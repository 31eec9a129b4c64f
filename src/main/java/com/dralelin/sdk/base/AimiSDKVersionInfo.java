package com.dralelin.sdk.base;

/**
 * Read from aimi_sdk.json: appid, the gate server's base URL (domain) and the key the gate
 * signatures end with.
 */
public class AimiSDKVersionInfo {

    public String appid;
    public String gateUrl;
    public String appkey;

    public AimiSDKVersionInfo(String appid, String gateUrl) {
        this.appid = appid;
        this.gateUrl = gateUrl;
    }
}
