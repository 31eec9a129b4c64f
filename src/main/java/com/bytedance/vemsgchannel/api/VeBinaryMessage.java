/*
 * Message whose payload is a raw byte array. It travels between processes as a Parcelable and
 * appears in JSON by its id and time only.
 */
package com.bytedance.vemsgchannel.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

import org.json.JSONObject;

/*
 * 二进制消息
 */
public class VeBinaryMessage extends VeMetaMessage implements Parcelable, Cloneable {
    public byte[] text;   //消息的数据

    public VeBinaryMessage(){}

    /**
     * The JSON form never holds the payload, so text stays null. On null, empty or unparsable
     * input, the message keeps the fresh id and current time set by the base constructor.
     */
    public static VeBinaryMessage fromJson(String jsonString) {
        VeBinaryMessage msg = new VeBinaryMessage();
        if (jsonString == null || TextUtils.isEmpty(jsonString)) {
            return msg;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            msg.mid = jsonObject.optString("mid");
            msg.timeMillis = jsonObject.optLong("time");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Reads fields in the order writeToParcel writes them: bytes, id, then time. Changing either
     * order corrupts the other side's read.
     */
    public void readFromParcel(Parcel in) {
        text = in.createByteArray();
        mid = in.readString();
        timeMillis = in.readLong();
    }

    @Override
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

    @Override
    public String toString() {
        return "BinMsg{" +
                "mid='" + mid + '\'' +
                ", timeMillis=" + timeMillis +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(text);
        dest.writeString(mid);
        dest.writeLong(timeMillis);
    }

    public static final Parcelable.Creator<VeBinaryMessage> CREATOR = new Parcelable.Creator<VeBinaryMessage>() {
        @Override
        public VeBinaryMessage createFromParcel(Parcel source) {
            return new VeBinaryMessage(source);
        }

        @Override
        public VeBinaryMessage[] newArray(int size) {
            return new VeBinaryMessage[size];
        }
    };

    /**
     * The base constructor first assigns a new id and time, and the parcel values then replace
     * them.
     */
    protected VeBinaryMessage(Parcel in) {
        text = in.createByteArray();
        mid = in.readString();
        timeMillis = in.readLong();
    }

    @Override
    public VeBinaryMessage clone() {
        try {
            super.clone();
            VeBinaryMessage msg = new VeBinaryMessage();
            msg.mid = new String(this.mid);
            msg.timeMillis = this.timeMillis;
            msg.text = text == null ? null : Arrays.copyOf(text, text.length);
            return msg;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex); // should not happen
        }
    }

}
