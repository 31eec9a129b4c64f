/*
 * Converts the string maps of file-transfer options to a JSON object and back.
 */
package com.bytedance.vemsgchannel.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonUtils {

    public static JSONObject map2Json(Map<String, String> map) {
        return new JSONObject(map);
    }

    /**
     * A null object (no "options" in a file result) gives an empty map.
     */
    public static Map<String, String> json2Map(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }
}
