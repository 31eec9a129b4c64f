package com.dralelin.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the SDK's settings from the assets.
 */
public class AimiSDKUtils {

    private static final String TAG = "MTZXSDK";

    /**
     * Application meta-data naming the key of an encrypted aimi_config.properties; this app does
     * not set it, so its config is read as plain properties.
     */
    private static final String KEY_META_DATA = "aimi_config_key";

    /**
     * Nothing to prepare: every reader here takes the Context it reads from.
     */
    public static void init(Context context) {
        Log.i(TAG, "AimiSDKUtils init " + context.getPackageName());
    }

    /**
     * The asset's text (UTF-8), or "" when it is absent.
     */
    public static String getAssetConfigs(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "asset " + fileName + " not found");
            return "";
        }
    }

    /**
     * The key of an encrypted config, from the application meta-data; null when none is set.
     */
    public static String getKey(Context context) {
        return AimiMetaDataUtils.getApplicationMetaData(context, KEY_META_DATA);
    }

    /**
     * A properties asset as a map; empty when the asset is absent.
     */
    public static Map<String, String> getAssetPropConfig(Context context, String fileName) {
        Map<String, String> map = new HashMap<>();
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(getAssetConfigs(context, fileName)));
        } catch (IOException e) {
            Log.e(TAG, "read " + fileName + " failed", e);
        }
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }

    /**
     * Encrypted configs are not supported here: nothing is decoded and the map is empty.
     */
    public static Map<String, String> getAESAssetPropConfig(Context context, String fileName, String key) {
        Log.e(TAG, "encrypted " + fileName + " is not supported here");
        return new HashMap<>();
    }
}
