/*
 * Holds an account login outcome as plain fields: app id, uid, username, channel id and name,
 * token, and a url. The six-argument constructor leaves url as the empty string and the
 * seven-argument one sets it. url has no setter, so only construction can change it.
 */
package com.dralelin.sdk.base;

public class AimiLoginResult {
    private String appid;
    private String uid;
    private String username;
    private String channelid;
    private String channelName;
    private String token;
    private String url="";

    /**
     * channelid comes before channelName in the parameter list, and each is assigned to its
     * matching field.
     */
    public AimiLoginResult(String appid, String uid, String username, String channelid, String channelName, String token) {
        this.appid = appid;
        this.uid = uid;
        this.username = username;
        this.channelName = channelName;
        this.channelid = channelid;
        this.token = token;
    }

    public AimiLoginResult(String appid, String uid, String username, String channelid, String channelName, String token, String url) {
        this.appid = appid;
        this.uid = uid;
        this.username = username;
        this.channelName = channelName;
        this.channelid = channelid;
        this.token = token;
        this.url = url;
    }

    public String getAppid() {
        return this.appid;
    }

    public String getUid() {
        return this.uid;
    }

    public String getUsername() {
        return this.username;
    }

    public String getChannelid() {
        return this.channelid;
    }

    public String getChannelName() {
        return this.channelName;
    }

    public String getToken() {
        return this.token;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setChannelid(String channelid) {
        this.channelid = channelid;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUrl() {
        return url;
    }
}
