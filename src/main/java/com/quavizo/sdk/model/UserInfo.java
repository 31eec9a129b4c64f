package com.quavizo.sdk.model;

/**
 * The logged-in channel user and the heartbeat settings that apply to them.
 */
public class UserInfo {

    private String userId;
    private String userName;
    private HeartBeatConfig heartBeatConfig;

    public UserInfo(String userId, String userName, HeartBeatConfig config) {
        this.userId = userId;
        this.userName = userName;
        this.heartBeatConfig = config;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public HeartBeatConfig getHeartBeatConfig() {
        return heartBeatConfig;
    }
}
