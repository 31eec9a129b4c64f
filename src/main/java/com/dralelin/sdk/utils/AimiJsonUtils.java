package com.dralelin.sdk.utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AimiJsonUtils {

    /**
     * The asset's text, or "" when it is absent.
     */
    public static String readJsonFromAssets(Context context, String fileName) {
        return AimiSDKUtils.getAssetConfigs(context, fileName);
    }

    /**
     * The value of a top-level key of a JSON asset as a string; null when the asset, its JSON or
     * the key is missing.
     */
    public static String getValueFromAssetsJson(Context context, String fileName, String key) {
        String json = readJsonFromAssets(context, fileName);
        if (AimiStringUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.has(key) ? jsonObject.getString(key) : null;
        } catch (JSONException e) {
            Log.e("MTZXSDK", fileName + " is not JSON", e);
            return null;
        }
    }
}
