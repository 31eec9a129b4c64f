/*
 * A lazily created singleton that exposes the SDK version string, a constant set in its field
 * initializer with no setter.
 */
package com.dralelin.sdk.base;

public class AimiConfigInfo {
    private String aimiSDKVersion = "1.0.6";
    private static AimiConfigInfo configInfo = null;

    public static AimiConfigInfo getInstance() {
        if (configInfo == null) {
            configInfo = new AimiConfigInfo();
        }
        return configInfo;
    }


    public String getAimiSDKVersion() {
        return aimiSDKVersion;
    }

}
