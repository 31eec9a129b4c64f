// Stand-in for the analytics SDK (AppLog): the settings AppLog is started with.
package com.bytedance.applog;

/**
 * Keeps the settings in fields; only aid, channel and the logger can be read back, and the other
 * flags show up only through toString.
 */
public class InitConfig {
    private final String aid;
    private final String channel;
    private int uriConfig;
    private boolean imeiEnable;
    private boolean autoTrackEnabled;
    private boolean macEnable;
    private ILogger logger;
    private boolean logEnable;
    private boolean enablePlay;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public String getAid() {
        return aid;
    }

    public String getChannel() {
        return channel;
    }

    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    public void setImeiEnable(boolean imeiEnable) {
        this.imeiEnable = imeiEnable;
    }

    public void setAutoTrackEnabled(boolean autoTrackEnabled) {
        this.autoTrackEnabled = autoTrackEnabled;
    }

    public void setMacEnable(boolean macEnable) {
        this.macEnable = macEnable;
    }

    /** The logger, while logging is enabled. */
    public ILogger getLogger() {
        return logEnable ? logger : null;
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    public void setEnablePlay(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }

    @Override
    public String toString() {
        return "aid=" + aid + ", channel=" + channel + ", uriConfig=" + uriConfig + ", imei=" + imeiEnable
                + ", autoTrack=" + autoTrackEnabled + ", mac=" + macEnable + ", log=" + logEnable + ", play=" + enablePlay;
    }
}
