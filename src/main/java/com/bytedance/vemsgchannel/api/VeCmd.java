/*
 * A text message that also names a system command, serialised to JSON with the base fields plus a
 * cmd key.
 */
package com.bytedance.vemsgchannel.api;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Command message sent to the system side.
 * <p>
 * <ul>Commands used by the SDK:
 * <li>{@link com.bytedance.vemsgchannel.api.Constant#GENERAL_CMD_GET_EXTRA }：request general data</li>
 * <li>{@link com.bytedance.vemsgchannel.api.Constant#GENERAL_CMD_SEND_FILE }：send file</li>
 * <li>{@link com.bytedance.vemsgchannel.api.Constant#GENERAL_CMD_CANCEL_FILE }：cancel file sending</li>
 * </ul>
 */
public class VeCmd extends VeMessage {
    public String cmd;

    public VeCmd() {
    }

    public VeCmd(String cmd) {
        super();
        this.cmd = cmd;
    }

    /**
     * Missing keys read as empty strings, and missing time as zero, through optString and optLong.
     * Null, empty or unparsable input returns a command with a fresh id, the current time and a
     * null cmd.
     */
    public static VeCmd fromJson(String jsonString) {
        VeCmd cmd = new VeCmd();
        if (jsonString == null || TextUtils.isEmpty(jsonString)) {
            return cmd;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            cmd.mid = jsonObject.optString("mid");
            cmd.text = jsonObject.optString("text");
            cmd.timeMillis = jsonObject.optLong("time");
            cmd.cmd = jsonObject.optString("cmd");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cmd;
    }

    /**
     * Adds cmd to the mid, text and time keys that VeMessage.toJson writes; for example, a
     * send_file command gains "cmd":"send_file".
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.put("cmd", cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "Cmd{" +
                "mid='" + mid + '\'' +
                ", cmd='" + cmd + '\'' +
                ", text='" + text + '\'' +
                ", timeMillis=" + timeMillis +
                '}';
    }
}
