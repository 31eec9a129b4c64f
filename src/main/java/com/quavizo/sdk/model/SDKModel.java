package com.quavizo.sdk.model;

import app.sdk.ApiConfig;

/**
 * The channel SDK's state: the settings from the init answer, whether init succeeded, whether the
 * float button shows, and the logged-in user. Used from the main thread.
 */
public class SDKModel {

    private static SDKModel instance;
    private boolean init;
    private boolean isShowFloat;
    private UserInfo userInfo;
    private SdkConfigModel sdkInfo;

    public static SDKModel getInstance() {
        if (instance == null) {
            instance = new SDKModel();
        }
        return instance;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isIsShowFloat() {
        return isShowFloat;
    }

    public void setIsShowFloat(boolean isShowFloat) {
        this.isShowFloat = isShowFloat;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public SdkConfigModel getSDKInfo() {
        return sdkInfo;
    }

    public void setSDKInfo(SdkConfigModel sdkInfo) {
        this.sdkInfo = sdkInfo;
    }

    /**
     * True once a user is logged in whose heartbeat settings give an interval; HeartBeatService
     * sends nothing otherwise.
     */
    public boolean isSendHeartBeat() {
        return userInfo != null && userInfo.getHeartBeatConfig() != null
                && userInfo.getHeartBeatConfig().getInterval() > 0;
    }

    public String getSdkPlatformTag() {
        return ApiConfig.sdkTag;
    }

    public SdkConfigModel.ExtendInfo getExtend() {
        return sdkInfo == null ? null : sdkInfo.getExtend();
    }

    public String getToutiaoLimitAmount() {
        return sdkInfo == null ? null : sdkInfo.getToutiaoLimitAmount();
    }
}
