/*
 * Wraps a VeMetaMessage in an envelope that converts to and from one flat JSON object with the
 * keys type, user_id, dest_user_id, ack_id, version and message. The message key holds the inner
 * message's own JSON as a string. toJson builds the string that AidlDataHandler.sendMessageTo
 * passes over binder. fromJson picks the inner parser from the class argument it is given. version
 * starts as the text form of CLIENT_VERSION_BINARY_MSG unless fromJson overwrites it.
 */
package com.bytedance.vemsgchannel.channel;

import com.bytedance.vemsgchannel.api.VeBinaryMessage;
import com.bytedance.vemsgchannel.api.VeCmd;
import com.bytedance.vemsgchannel.api.VeMessage;
import com.bytedance.vemsgchannel.api.VeMetaMessage;
import com.bytedance.vemsgchannel.utils.Logger;

import org.json.JSONObject;

public class MessagePacket<M extends VeMetaMessage> {
    /**
     * Holds one of the TYPE_ constants. For the status, heartbeat and binary pairs, the ack type
     * is the message type plus 100, for example 6 and 106.
     */
    private int type;
    public static final int CLIENT_VERSION_INITIAL_VALUE = 0; // 初始版本客户端
    public static final int CLIENT_VERSION_HEARTBEAT = 20220813;// 心跳客户端版本号
    public static final int CLIENT_VERSION_BINARY_MSG = 20231024 ;//收发 binary message 的客户端版本号
    public static final int CLIENT_VERSION_NOT_INITIALIZED = -1;
    public static final int TYPE_MSG = 0;
    public static final int TYPE_ACK = 1;
    public static final int TYPE_CMD = 2;
    public static final int TYPE_MSG_DO_NOT_NEED_ACK = 3;

    public static final int TYPE_MSG_CHANNEL_STATUS_ACK = 105;
    public static final int TYPE_MSG_CHANNEL_STATUS = 5;
    public static final int TYPE_MSG_HEARTBEAT = 6;
    public static final int TYPE_MSG_HEARTBEAT_ACK = 106;
    public static final int TYPE_MSG_BINARY_MSG = 8;
    public static final int TYPE_MSG_BINARY_MSG_ACK = 108;
    public static final int TYPE_MSG_BINARY_MSG_DO_NOT_NEED_ACK = 9;

    public static final int TYPE_MSG_NET_SNIFFER = 0x0004;
    public static final int TYPE_MSG_FILE_TRANS = 0x0007;

    public String userId;
    public String destUserId;
    private M message;
    private String ackId;

    /**
     * fromJson replaces this with optString("version"), which gives "" when the key is missing, so
     * parsed packets lose this default.
     */
    private String version = String.valueOf(CLIENT_VERSION_BINARY_MSG);

    public MessagePacket() {
    }

    public MessagePacket(int type) {
        this.type = type;
    }

    /**
     * Always returns a packet, never null. A parse error is logged and the fields set so far are
     * kept. A missing type reads as 0 (TYPE_MSG), and a clazz other than VeMessage, VeCmd or
     * VeBinaryMessage leaves the message null. For example, {"type":6} parsed with VeCmd.class
     * gives type 6, with user_id, dest_user_id, ack_id and version all "", and an inner VeCmd
     * parsed from "".
     */
    static public <T extends VeMetaMessage> MessagePacket<T> fromJson(String json,Class<?> clazz) {
        MessagePacket messagePacket = new MessagePacket();
        try {
            JSONObject jsonObject = new JSONObject(json);
            messagePacket.setType(jsonObject.optInt("type"));
            messagePacket.setUserId(jsonObject.optString("user_id"));
            messagePacket.setDest_user_id(jsonObject.optString("dest_user_id"));

            messagePacket.setAckId(jsonObject.optString("ack_id"));
            messagePacket.version = jsonObject.optString("version");
            if (clazz == VeMessage.class) {
                VeMessage message = VeMessage.fromJson(jsonObject.optString("message"));
                messagePacket.setMessage(message);
            }else if (clazz == VeCmd.class) {
                VeCmd cmd = VeCmd.fromJson(jsonObject.optString("message"));
                messagePacket.setMessage(cmd);
            }else if (clazz == VeBinaryMessage.class){
                VeBinaryMessage binaryMessage = VeBinaryMessage.fromJson(jsonObject.optString("message"));
                messagePacket.setMessage(binaryMessage);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        return messagePacket;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDest_user_id() {
        return destUserId;
    }

    public void setDest_user_id(String dest_user_id) {
        this.destUserId = dest_user_id;
    }

    public M getMessage() {
        return message;
    }

    public void setMessage(M message) {
        this.message = message;
    }

    public String getAckId() {
        return ackId;
    }

    public void setAckId(String ackId) {
        this.ackId = ackId;
    }

    public String getVersion(){
        return version;
    }

    @Override
    public String toString() {
        return "MessagePacket{" +
                "type=" + type +
                ", userId='" + userId + '\'' +
                ", dest_user_id='" + destUserId + '\'' +
                ", message=" + message +
                ", ackId='" + ackId + '\'' +
                ", version='" + version + '\'' +
                '}';
    }


    /**
     * org.json's put with a null value removes the key, so null userId, destUserId or ackId fields
     * are left out of the JSON, and fromJson later reads them back as "". A null message is
     * written as "" instead. An exception is printed, and the keys added before it are still
     * returned.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("user_id", userId);
            jsonObject.put("dest_user_id", destUserId);
            jsonObject.put("ack_id", ackId);
            jsonObject.put("version",version);
            jsonObject.put("message", message == null ? "" : message.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
