/*
 * Process-wide entry point that creates and owns one MessageChannelDelegate, forwarding sends,
 * commands and listener registration to it. init replaces any earlier delegate and connects the
 * new one. It also registers a broadcast receiver for the MCS init and release-channel actions and
 * relays those events to the delegate; destroy undoes both. Send and command methods first check
 * that a delegate exists, so calls made before init or after destroy return null or an error code,
 * or do nothing. File commands carry their path and options as JSON in the command text.
 */
package com.bytedance.vemsgchannel.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.bytedance.vemsgchannel.channel.MessageChannelDelegate;
import com.bytedance.vemsgchannel.utils.JsonUtils;
import com.bytedance.vemsgchannel.utils.Logger;

import java.util.Map;

import org.json.JSONObject;

public class VeMessageChannelClient {
    public static final int CONNECTION_STATE_CONNECTED = 1;
    public static final int CONNECTION_STATE_DISCONNECTED = 2;
    public static final int CONNECTION_STATE_STOP = 3;
    public static final int CONNECTION_STATE_RESTARTED = 4;

    public static final int DISCONNECT_REASON_INVALID = -1000;
    public static final int DISCONNECT_REASON_BINDER_DIED = 1;
    public static final int DISCONNECT_REASON_SERVICE_DISCONNECT = 2;
    public static final int DISCONNECT_REASON_HEARTBEAT_TIMEOUT = 3;

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static VeMessageChannelClient sMsgChannelClient = new VeMessageChannelClient();
    private final String ACTION_MCS_INIT = "com.volcengine.messagechannel.MCS_INIT";
    private final String ACTION_MCS_RELEASE_CHANNEL = "com.volcengine.messagechannel.MCS_RELEASE_CHANNEL";


    private MessageChannelDelegate mMessageChannelDelegate;
    private MCSStatusReceiver mMCSStatusReceiver;
    /**
     * True when init ran while a delegate already existed; the receiver then ignores exactly one
     * following release-channel broadcast.
     */
    private boolean repeatInit;

    private Context mContext;

    private VeMessageChannelClient() {

    }

    public static VeMessageChannelClient getInstance() {
        return sMsgChannelClient;
    }


    /**
     * Creates the receiver on first use, then reuses that same instance and registers it on the
     * application context that init saved.
     */
    private void monitorMCSStatus() {
        Logger.d("monitorMCSStatus");
        if (mMCSStatusReceiver == null) {
            mMCSStatusReceiver = new MCSStatusReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_MCS_INIT);
        intentFilter.addAction(ACTION_MCS_RELEASE_CHANNEL);
        mContext.registerReceiver(mMCSStatusReceiver, intentFilter);
    }


    /**
     * 设置调试模式，开启后会打印调试日志
     */
    public void setDebug(boolean debug) {
        Logger.setDebug(debug);
    }

    /**
     * 初始化方法
     *
     * @param uid           当前用户的专属标识，为空时使用应用包名
     * @param accessKey     用于鉴权的accessKey
     * @param messageHandler 消息服务回调
     */
    public void init(Context context, String uid, String accessKey, IMessageHandler messageHandler) {
        Logger.d("init, channelUid: " + uid);

        // Destroys the old delegate before creating a new one, so this class holds one delegate at
        // a time; repeatInit records that a replacement happened.
        repeatInit = mMessageChannelDelegate != null;
        if (mMessageChannelDelegate != null) {
            mMessageChannelDelegate.destroy();
        }

        // The application context is kept for registering the receiver and for unregistering it in
        // destroy.
        mContext = context.getApplicationContext();
        // An empty or null uid falls back to the application's package name.
        String channelUid = TextUtils.isEmpty(uid) ? context.getPackageName() : uid;
        mMessageChannelDelegate = new MessageChannelDelegate(context, channelUid, accessKey);
        mMessageChannelDelegate.setMessageHandler(messageHandler);
        mMessageChannelDelegate.connect();

        // The receiver is registered only after connect has been called on the new delegate.
        monitorMCSStatus();
    }

    /**
     * 销毁
     */
    public void destroy() {
        Logger.d("destroy");

        // Unregisters only if a receiver exists and init stored a context. Clearing the field lets
        // a later init create a fresh receiver.
        if (mMCSStatusReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mMCSStatusReceiver);
            mMCSStatusReceiver = null;
        }

        if (mMessageChannelDelegate != null) {
            mMessageChannelDelegate.destroy();
            mMessageChannelDelegate = null;
        }
    }

    /**
     * Returns the message built here, with its generated mid and timestamp, or null when no
     * delegate exists.
     */
    public VeMessage sendMessageToClient(String message, boolean waitAck, long timeoutMills) {
        if (mMessageChannelDelegate != null) {
            VeMessage msg = new VeMessage();
            msg.text = message;
            mMessageChannelDelegate.sendMessageToClient(msg, waitAck, timeoutMills);
            return msg;
        }
        return null;
    }

    public VeMessage sendMessageToClient(String message, boolean waitAck) {
        // Uses a default timeout of 30 * 1000 = 30000 ms.
        return sendMessageToClient(message, waitAck, 30 * 1000);
    }

    public VeBinaryMessage sendBinaryMessageToClient(byte[] message, boolean waitAck, long timeoutMills) {
        if (mMessageChannelDelegate != null) {
            VeBinaryMessage binaryMessage = new VeBinaryMessage();
            binaryMessage.text = message;
            mMessageChannelDelegate.sendMessageToClient(binaryMessage, waitAck, timeoutMills);
            return binaryMessage;
        }
        return null;
    }

    public VeBinaryMessage sendBinaryMessageToClient(byte[] message, boolean waitAck) {
        return sendBinaryMessageToClient(message, waitAck, 30 * 1000);
    }


    /**
     * 向系统请求通用数据，结果通过listener回调
     */
    public void requestGeneralData(String type, IGeneralDataHandler listener) {
        // Without a delegate or a listener, the request is dropped and no callback runs.
        if (mMessageChannelDelegate == null || listener == null) {
            return;
        }
        if (TextUtils.isEmpty(type)) {
            listener.onGeneralDataBack(IGeneralDataHandler.ERROR_CODE_FAILED_INVALID_CMD, "Bad cmd !");
            return;
        }

        if (!mMessageChannelDelegate.isConnected()) {
            listener.onGeneralDataBack(IGeneralDataHandler.ERROR_CODE_FAILED_NO_CONNECTION, "no connections !");
        }

        // The listener is stored on the delegate before the command is sent.
        mMessageChannelDelegate.setGeneralDataHandler(listener);
        VeCmd requestExtra = new VeCmd(type);
        mMessageChannelDelegate.sendCommandToSystem(requestExtra);
    }

    /**
     * @param path    文件地址
     * @param options 可空
     * @return 0的时候表示成功，其他表示失败。
     */
    public int sendFile(String path, Map<String, String> options) {
        return transFileCmd(path, Constant.GENERAL_CMD_SEND_FILE, options);
    }

    /**
     * @param path 文件地址
     * @return 0的时候表示成功，其他表示失败。
     */
    public int cancelSendFile(String path) {
        return transFileCmd(path, Constant.GENERAL_CMD_CANCEL_FILE, null);
    }

    /**
     * Returns 1 for a null or empty path and 2 when there is no delegate or it is not connected.
     * It returns 0 once the command is handed to the delegate, which does not mean the transfer
     * succeeded. For example, sendFile("a.txt", null) sends a send_file command whose text is
     * {"filePath":"a.txt"}.
     */
    private int transFileCmd(String path, String cmd, Map<String, String> options) {
        if (TextUtils.isEmpty(path)) {
            return 1;
        }
        if (mMessageChannelDelegate != null && mMessageChannelDelegate.isConnected()) {
            VeCmd command = new VeCmd(cmd);
            JSONObject json = new JSONObject();
            try {
                json.put("filePath", path);
                // Options are added under the key options only when non-empty, after conversion by
                // JsonUtils.map2Json.
                if (options != null && !options.isEmpty()) {
                    json.put("options", JsonUtils.map2Json(options));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            command.text = json.toString();
            mMessageChannelDelegate.sendCommandToSystem(command);
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * 设置文件传输结果回调
     */
    public void setFileTransportResultListener(IFileTransportResultListener listener) {
        // The listener is dropped when init has not run, so it must be set after init.
        if (mMessageChannelDelegate != null) {
            mMessageChannelDelegate.setFileTransportResultListener(listener);
        }
    }


    // 监听MCS初始化与释放通道广播
    private class MCSStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("onReceive BroadCast: " + intent.getAction());
            switch (intent.getAction()) {
                case ACTION_MCS_INIT:
                    mMessageChannelDelegate.onRecvMcsInit();
                    break;
                case ACTION_MCS_RELEASE_CHANNEL:
                    // Skips one release broadcast after a repeated init and clears the flag, so
                    // only later release broadcasts reach the new delegate.
                    if (repeatInit) {
                        repeatInit = false;
                        return;
                    }
                    mMessageChannelDelegate.onRecvMcsReleaseChannel();
                    break;
                default:
                    Logger.w("unknown broadcast action: " + intent.getAction());
            }
        }
    }

    /**
     * Reports false without a delegate; otherwise it returns the delegate's answer.
     */
    public boolean isCloudRuntime() {
        if (mMessageChannelDelegate != null) {
            return mMessageChannelDelegate.isCloudRuntime();
        } else {
            return false;
        }
    }
}
