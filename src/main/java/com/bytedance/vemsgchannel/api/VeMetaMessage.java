/*
 * Base for the message types: it gives each message a generated id and its creation time in
 * milliseconds, plus a JSON form with the keys mid and time.
 */
package com.bytedance.vemsgchannel.api;

import com.bytedance.vemsgchannel.utils.FileDescriptorUtils;

import org.json.JSONObject;

public abstract class VeMetaMessage {
    public String mid;
    public long timeMillis;

    public VeMetaMessage() {
        mid = FileDescriptorUtils.generateId();
        timeMillis = System.currentTimeMillis();
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mid", mid);
            jsonObject.put("time", timeMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
