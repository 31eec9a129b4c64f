/*
 * Connects the app to a cloud message channel and relays channel events to one registered
 * callback. A single shared manager is created from an Activity. init2 stores the callback,
 * derives the channel keys from the package name and registers the manager as the channel's
 * handler. Incoming messages, send results, the init outcome and failures then arrive through its
 * IMessageHandler overrides and are forwarded to the callback. Received text messages are also
 * appended to receivedMessages, and the latest connection state code is kept in a static field.
 */
package com.quavizo.sdk.ui.cloud;

import android.app.Activity;
import android.util.Log;

import com.bytedance.vemsgchannel.api.Constant;
import com.bytedance.vemsgchannel.api.IMessageHandler;
import com.bytedance.vemsgchannel.api.VeBinaryMessage;
import com.bytedance.vemsgchannel.api.VeMessage;
import com.bytedance.vemsgchannel.api.VeMessageChannelClient;
import org.apache.commons.codec.digest.DigestUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudChannelManager implements IMessageHandler {

    private static Activity activity;

    private ChannelCallback callback;
    public static int connectionState;
    public static boolean connected;


    private static CloudChannelManager instance;

    private CloudChannelManager(Activity activity) {
        CloudChannelManager.activity = activity;
    }

    /**
     * Only the first call's activity is stored; later calls return the existing instance and
     * ignore their argument.
     */
    public static CloudChannelManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new CloudChannelManager(activity);
        }
        return instance;
    }

    /**
     * Replaces any callback set earlier, and init2 overwrites it again with its own argument.
     */
    public void setCallback(ChannelCallback cb) {
        callback = cb;
    }

    @Override
    public void onReceivedMessage(String from, VeMessage message) {
        // Each received message is added to receivedMessages before the callback runs, even when
        // no callback is set, so the list grows with every text message.
        ChannelMessage channelMessage = new ChannelMessage();
        channelMessage.setMessage(message);
        channelMessage.setRead(false);
        receivedMessages.add(channelMessage);
        if (callback != null) {
            callback.onReceivedMessage(from, message);
        }
    }

    @Override
    public void onReceivedBinaryMessage(String from, VeBinaryMessage veBinaryMessage) {

    }

    @Override
    public void onInitSuccess() {
        callback.onInitSuccess();
        Log.e("CloudVeGamePlug", "init onInitSuccess");
    }

    @Override
    public void onFailed(int errorCode, String errorMsg) {
        callback.onFailed(errorCode, errorMsg);
        Log.e("CloudVeGamePlug", "init onFailed: " + errorMsg + "---i--:" + errorCode);
    }

    @Override
    public void onSendResult(int resultCode, String mid) {
        if (callback != null) {
            callback.onSendResult(resultCode, mid);
        }
    }

    @Override
    public void onConnectionStateChanged(int stateCode) {
        // Only the latest state code is kept, and no callback is told about the change.
        connectionState = stateCode;
        Log.e("CloudVeGamePlug", "init onConnectionStateChanged: i--- " + stateCode);
    }

    public void init2(ChannelCallback callback) {
        this.callback = callback;
        String packagename = activity.getPackageName();
        // the channel key is the MD5 hex of the package name
        String md5 = DigestUtils.md5Hex(packagename);
        try {
            // The manager itself is registered as the handler, so all channel events come back
            // through the overrides above. An exception thrown here is reported as onFailed.
            VeMessageChannelClient.getInstance().init(activity, packagename, md5, this);
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null on.
            onFailed(Constant.ERROR_CODE_CONNECT_FAILED, String.valueOf(e.getMessage()));
        }
    }

    public boolean isCloudRuntime2() {
        return VeMessageChannelClient.getInstance().isCloudRuntime();
    }

    public static String lastMessage = "";

    /**
     * Public and only ever appended to by onReceivedMessage; nothing in this class clears it.
     */
    public List<ChannelMessage> receivedMessages = new ArrayList<>();

    public class ChannelMessage {
        public void setMessage(VeMessage message) {
        }

        public void setRead(boolean read) {
        }
    }

    /**
     * Each method matches the IMessageHandler event of the same name that the manager forwards.
     */
    public interface ChannelCallback {
        void onReceivedMessage(String from, VeMessage message);

        void onInitSuccess();

        void onSendResult(int code, String result);

        void onFailed(int code, String msg);
    }
}
