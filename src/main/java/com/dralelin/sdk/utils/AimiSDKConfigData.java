package com.dralelin.sdk.utils;

import java.util.Map;

/**
 * The settings of aimi_config.properties plus the channel id and name from the manifest.
 */
public class AimiSDKConfigData {

    private final Map<String, String> configs;

    public AimiSDKConfigData(Map<String, String> configs) {
        this.configs = configs;
    }

    public boolean contains(String key) {
        return configs.containsKey(key);
    }

    public String getString(String key) {
        return configs.get(key);
    }

    /**
     * Throws NumberFormatException when the key is missing or its value is not an integer.
     */
    public int getInt(String key) {
        return Integer.parseInt(configs.get(key));
    }

    public void put(String key, String value) {
        configs.put(key, value);
    }
}
