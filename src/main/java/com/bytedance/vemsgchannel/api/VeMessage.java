/*
 * Text message with an id and creation time, converted to and from a JSON object keyed mid, text
 * and time.
 */
package com.bytedance.vemsgchannel.api;

import android.text.TextUtils;

import org.json.JSONObject;

/*
 * 文本消息
 */
public class VeMessage extends VeMetaMessage {
    public String text; //基础的文本消息

    public VeMessage() {
    }

    /**
     * Absent keys become empty strings or zero time. Null, empty or malformed input returns a
     * message that keeps its constructor-generated id and time, with null text.
     */
    public static VeMessage fromJson(String jsonString) {
        VeMessage msg = new VeMessage();
        if (jsonString == null || TextUtils.isEmpty(jsonString)) {
            return msg;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            msg.mid = jsonObject.optString("mid");
            msg.text = jsonObject.optString("text");
            msg.timeMillis = jsonObject.optLong("time");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Writes its own three keys rather than extending the base JSON, which holds only mid and
     * time.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mid", mid);
            jsonObject.put("text", text);
            jsonObject.put("time", timeMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "StrMsg{" +
                "mid='" + mid + '\'' +
                ", text='" + text + '\'' +
                ", timeMillis=" + timeMillis +
                '}';
    }

}
