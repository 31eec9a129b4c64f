/*
 * Connects this app to an upstream messaging service found through the package manager, carries
 * message packets over AIDL binders, and tracks link health with a five-state connection machine.
 * connect() binds the service, onServiceConnected trades the local receiver binder for a sender
 * binder, and onBinderConnected starts a repeating sniffer until the peer replies, which marks
 * init success and moves the state to connected. Incoming packets come through the AidlDataHandler
 * listener, are acked where the type requires it, and are posted to a main-looper Handler that
 * runs handleReceiveMessage to settle acks, deliver messages and drive state. Outgoing messages
 * that need an ack sit in mSendingMsgQueue with a delayed timeout message, and failed sends go to
 * a bounded pending queue that is replayed on entering the connected state. A 2 s heartbeat and a
 * 200 ms rebind loop after binder loss keep the link alive, and destroy() tears down bindings,
 * queued handler messages and both queues.
 */
package com.bytedance.vemsgchannel.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.vemsgchannel.IConnectionManagerInterface;
import com.bytedance.vemsgchannel.api.Constant;
import com.bytedance.vemsgchannel.api.Constant.Role;
import com.bytedance.vemsgchannel.api.IFileTransportResultListener;
import com.bytedance.vemsgchannel.api.IGeneralDataHandler;
import com.bytedance.vemsgchannel.api.IMessageHandler;
import com.bytedance.vemsgchannel.api.IRemoteStreamChannelListener;
import com.bytedance.vemsgchannel.api.VeBinaryMessage;
import com.bytedance.vemsgchannel.api.VeCmd;
import com.bytedance.vemsgchannel.api.VeMessage;
import com.bytedance.vemsgchannel.api.VeMessageChannelClient;
import com.bytedance.vemsgchannel.api.VeMetaMessage;
import com.bytedance.vemsgchannel.utils.FileDescriptorUtils;
import com.bytedance.vemsgchannel.utils.JsonUtils;
import com.bytedance.vemsgchannel.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 负责 mcs sdk 和 mcc sdk 之间的连接逻辑。
 */
public class MessageChannelDelegate {

    /**
     * Ack timeout in milliseconds (30000) used when pending messages are replayed on entering the
     * connected state, since the caller's original timeout is not kept in PendingMessage.
     */
    public static final long MESSAGE_ACK_DEFAULT_TIMEOUT = 30 * 1000L; // unit: ms

    /**
     * Handler what-codes for mMainThreadHandler; each one selects a branch in handleMessage, and
     * HANDLER_WAIT_FOR_ACK_MSG (7) is declared further down.
     */
    private static final int HANDLER_MESSAGE_RECEIVE_MSG = 1;

    /**
     * Posted by onStreamAdd with the stream name as the message obj.
     */
    private static final int HANDLER_MESSAGE_ON_STREAM_ADD = 2;

    private static final int HANDLER_MESSAGE_RECEIVE_CMD = 3;

	/**
	 * Scheduled by sendMessageSniffier every SNIFFER_TIMEOUT; removing it when a sniffer reply
	 * arrives is what ends the sniffer loop.
	 */
	private static final int HANDLER_MESSAGE_SNIFFER = 4;

	/**
	 * Each run calls reconnect and schedules itself again after REBIND_TIMEOUT, so rebinding
	 * repeats until stopRebindLoop removes it.
	 */
	public static final int HANDLER_MESSAGE_REBIND = 6;

    /**
     * Each run sends one heartbeat, counts it and schedules the next tick after HEARTBEAT_TIMEOUT.
     */
    public static final int HANDLER_MESSAGE_HEARTBEAT_TIMER = 5;

    /**
     * States follow one transition pattern: call exit on the old state, assign mConnectionState,
     * then call enter on the new one, so each enter's side effects (heartbeat start, queue replay,
     * destroy, re-init) run once per transition.
     */
    private interface IConnectionState {

        void enter(); // 进入当前状态

        void exit(); // 退出当前状态

        void onMCSInit(); // MCS 发送了 INIT 消息

        void onMCSReleaseChannel(); // MCS 发送了 RELEASE 消息

        void onConnected(); // MCC 连上了新的 MCS

        void onDisconnected(int reason); // MCC 与 MCS 断开了连接
    }

    /**
     * Set by destroy and cleared only by the restarted state; startRebindLoop and reconnect check
     * it so no rebinding happens after teardown.
     */
    private boolean mDestroy;

    private Context mContext;

    private String mPackageName;

    private String mUserId;

    private String mAccessKey;

    /**
     * Set by the first CHANNEL_STATUS_ACK or sniffer reply so onInitSuccess fires once per
     * session; destroy resets it, letting a restarted session report init again.
     */
    private boolean isInitSuccess;

    /**
     * Fixed to Role.GAME in init; passed as the sender role to every sendMessageTo call.
     */
    private Role mSelf;

    private int mConnectionStatus = VeMessageChannelClient.CONNECTION_STATE_DISCONNECTED;

    /**
     * Remote interface obtained in onServiceConnected; connect uses it to register, and destroy
     * uses it to disconnect mUserId before unbinding.
     */
    private IConnectionManagerInterface mAidlConnectInterface;

    private AidlDataHandler mDataHandler;

    private IMessageHandler mMessageHandler;

    private IGeneralDataHandler mGeneralDataHandler;

    private IFileTransportResultListener mFileTransportResultListener;

    /**
     * Messages whose send returned a failure code, kept with their ack flag; capped at 200 entries
     * and drained when the connected state is entered.
     */
    private LinkedList<PendingMessage> mPendingQueue = new LinkedList<>();

    /**
     * Makes the sniffer start only on the first binder connection of a session; destroy resets it
     * so a restarted session sniffs again.
     */
    private boolean mBinderFirstConnected = false;

    /**
     * Id generated on the first binder connection and sent as the text of every sniffer packet in
     * that session.
     */
    private String mSnifferId;

    /**
     * Heartbeats sent since the last heartbeat ack; the timer increments it and a
     * TYPE_MSG_HEARTBEAT_ACK resets it to 0.
     */
    private int mHeartbeatCount = 0;

    /**
     * Becomes true once a binder connection is handled and false again when binding fails with
     * ERROR_CODE_CONNECT_FAILED.
     */
    public boolean isCloudRuntime() {
        return mIsCloudRuntime;
    }

    private boolean mIsCloudRuntime;

    // 客户端 sdk 的版本号
    private int mClientVersion = MessagePacket.CLIENT_VERSION_NOT_INITIALIZED;

    // 统计待 ack 的普通消息
    private Map<String, VeMetaMessage> mSendingMsgQueue;

    /**
     * Main-looper handler; result callbacks, timers and most state transitions run through it, so
     * they execute on the main thread one at a time.
     */
    private Handler mMainThreadHandler;

    private ServiceConnection mServiceConnection;

    // 定时发送 PING 消息的间隔
    private final static long HEARTBEAT_TIMEOUT = 2 * 1000L; // unit: ms

    /**
     * Interval between sniffer resends, 1000 ms, until the peer answers.
     */
    private static final long SNIFFER_TIMEOUT = 1 * 1000L;

    // 定时重新绑定服务的间隔
    private static final long REBIND_TIMEOUT = 200L;// unit: ms

    // PING 连续未响应的最大次数，超过后视为断开连接
    private static final int HEARTBEAT_COUNT_THRESHOLD = 3;

    /**
     * Each state is a single reused instance; transitions only swap which one mConnectionState
     * points to.
     */
    private final IConnectionState mConnectionStateIdle = new ConnectionStateIdle();

    private final IConnectionState mConnectionStateConnected = new ConnectionStateConnected();

    private final IConnectionState mConnectionStateDisconnected = new ConnectionStateDisconnected();

    private final IConnectionState mConnectionStateStopped = new ConnectionStateStopped();

    private final IConnectionState mConnectionStateRestarted = new ConnectionStateRestarted();

    /**
     * A new delegate starts in the idle state until a heartbeat ack, init ack, sniffer reply or
     * MCS INIT moves it on.
     */
    private IConnectionState mConnectionState = mConnectionStateIdle;

    public MessageChannelDelegate(Context context, String userId, String accessKey) {

        // Idle's enter only logs, so calling it before init touches no uninitialised fields.
        mConnectionStateIdle.enter();
        // 初始化方法
        init(context, userId, accessKey);
    }

    /**
     * 确认收到消息类型
     * Type.TEXT对应Type.ACK
     * Type.BINARY对应Type.BINARY_ACK
     *
     * @param msg 消息类型
     */
    private void ackMessage(VeMetaMessage msg) {
        Logger.d("---ackMessage " + msg);
        // The ack type follows the runtime class of the received message; any other subclass is
        // logged and no ack is sent.
        int type;
        if (msg instanceof VeMessage) {
            type = MessagePacket.TYPE_ACK;
        } else if (msg instanceof VeBinaryMessage) {
            type = MessagePacket.TYPE_MSG_BINARY_MSG_ACK;
        } else {
            Logger.e("wrong message type: " + msg.getClass().getSimpleName());
            return;
        }
        MessagePacket messagePacket = new MessagePacket<>(type);
        messagePacket.setUserId(mUserId);
        // The ack id is the received message's mid, the same key handleReceiveMessage looks up in
        // mSendingMsgQueue when an ack arrives here.
        messagePacket.setAckId(msg.mid);
        messagePacket.setMessage(msg);
        send(Role.CLIENT, messagePacket);
    }

    /**
     * 只有客户端版本20231024之后才能发送二进制数据
     * @param msg VeMetaMessage
     * @return 是否支持
     */
    private boolean checkBinaryMessageSupport(VeMetaMessage msg) {
        // Binary messages are refused while the recorded peer version is below
        // CLIENT_VERSION_BINARY_MSG; text messages always pass, and the refusal is reported
        // through onFailed.
        if(mClientVersion < MessagePacket.CLIENT_VERSION_BINARY_MSG && msg instanceof VeBinaryMessage){
            if (mMessageHandler != null){
                mMessageHandler.onFailed(Constant.ERROR_CODE_SEND_FAILED,"remote client not support");
            }
            return false;
        }
        return true;
    }

    /**
     * Takes the state as a parameter and treats only the connected state as ready; any other state
     * reports ERROR_CODE_SEND_FAILED with the given text.
     */
    private boolean checkConnected(IConnectionState connectionState, String msg) {
        if (!(connectionState instanceof ConnectionStateConnected)) {
            if (mMessageHandler != null) {
                mMessageHandler.onFailed(Constant.ERROR_CODE_SEND_FAILED, msg);
            }
            return false;
        }
        return true;
    }

    private boolean checkTimeoutValid(long timeout, String msg) {
        // Only negative timeouts are rejected; a zero timeout passes and makes the ack timeout
        // message due at once.
        if (timeout < 0) {
            if (mMessageHandler != null) {
                mMessageHandler.onFailed(Constant.ERROR_CODE_SEND_FAILED, msg);
            }
            return false;
        }
        return true;
    }

    /**
     * 寻找上游mcs，找到之后再绑定服务
     *
     * @param context 上下文
     * @return 是否绑定成功
     */
    private boolean findAndBindService(Context context) {
        // Resolves the service by intent action and binds the resolved component explicitly; any
        // exception is logged and reported as false.
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent("com.bytedance.vemsgchannelservice.message.ConnectionService");
            List<ResolveInfo> resolveInfo = pm.queryIntentServices(intent, 0);
            // Exactly one match is required: zero or several matching services return false, which
            // connect reports as ERROR_CODE_CONNECT_FAILED.
            if (resolveInfo.size() != 1) {
                return false;
            }
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            final ComponentName component =
                    new ComponentName(packageName, className);
            intent.setComponent(component);
            // 将版本号设置到intent中
            intent.putExtra("ver", Constant.AIDL_BINARY_VER);
            // BIND_AUTO_CREATE starts the service if needed; the result only says whether binding
            // was accepted, the real connection arrives later in mServiceConnection.
            return context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.e(Log.getStackTraceString(e));
        }
        return false;
    }

    // 根据消息对象产生消息类型 msgType
    private static Integer getMsgType(VeMetaMessage metaMessage, boolean needsAck) {
        // Maps class and ack flag to a packet type, e.g. a VeMessage with needsAck false gives
        // TYPE_MSG_DO_NOT_NEED_ACK; null for other subclasses lets the caller drop the message.
        if (metaMessage instanceof VeMessage) {
            return needsAck ? MessagePacket.TYPE_MSG : MessagePacket.TYPE_MSG_DO_NOT_NEED_ACK;
        } else if (metaMessage instanceof VeBinaryMessage) {
            return needsAck ? MessagePacket.TYPE_MSG_BINARY_MSG : MessagePacket.TYPE_MSG_BINARY_MSG_DO_NOT_NEED_ACK;
        } else {
            Logger.e("wrong msg type: " + metaMessage.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Runs on the main thread through HANDLER_MESSAGE_RECEIVE_MSG for every parsed packet, text or
     * binary.
     */
    private void handleReceiveMessage(MessagePacket<? extends VeMetaMessage> onMessage) {
        Logger.v("handleReceiveMessage: " + onMessage);

        // The first packet fixes the peer version for the session; later packets do not change it
        // until destroy resets it to CLIENT_VERSION_NOT_INITIALIZED, and a packet without a
        // version gives CLIENT_VERSION_INITIAL_VALUE.
        if (mClientVersion == MessagePacket.CLIENT_VERSION_NOT_INITIALIZED) {
            if (!TextUtils.isEmpty(onMessage.getVersion())) {
                mClientVersion = Integer.parseInt(onMessage.getVersion());
            } else {
                mClientVersion = MessagePacket.CLIENT_VERSION_INITIAL_VALUE;
            }
        }

        switch (onMessage.getType()) {
            // Removing from the map first and then checking for a pending timeout means a message
            // already reported as timed out is never also reported OK.
            case MessagePacket.TYPE_ACK:
                Logger.d("onMessage.type:TYPE_ACK, onMessage:" + onMessage);
                // 第一步: 移除待 ack 的消息
                VeMetaMessage metaMessage = (VeMessage) mSendingMsgQueue.remove(onMessage.getAckId());
                if (metaMessage != null) {
                    if (mMessageHandler != null) {
                        // 第二步: 只处理尚未超时的消息
                        if (mMainThreadHandler.hasMessages(HANDLER_WAIT_FOR_ACK_MSG, metaMessage.mid)) {
                            // 第三步: 移除超时消息
                            mMainThreadHandler.removeMessages(HANDLER_WAIT_FOR_ACK_MSG, metaMessage.mid);
                            // 第四步: 正常返回消息
                            mMessageHandler.onSendResult(IMessageHandler.SEND_RESULT_OK, onMessage.getAckId());
                        }
                    }
                }
                return;
            // Incoming binary payloads reach the app only when the parsed payload really is a
            // VeBinaryMessage; the ack was already sent in onMessage.
            case MessagePacket.TYPE_MSG_BINARY_MSG:
            case MessagePacket.TYPE_MSG_BINARY_MSG_DO_NOT_NEED_ACK:
                Logger.d("onMessage.type:BINARY, onMessage:" + onMessage);
                if (mMessageHandler != null && onMessage.getMessage() instanceof VeBinaryMessage) {
                    mMessageHandler.onReceivedBinaryMessage(onMessage.getUserId(), (VeBinaryMessage) onMessage.getMessage());
                }
                return;
            // Binary acks follow the text ack path: drop the entry, and report OK only if its
            // timeout is still pending.
            case MessagePacket.TYPE_MSG_BINARY_MSG_ACK:
                VeMetaMessage veMetaMsg = mSendingMsgQueue.remove(onMessage.getAckId());
                Logger.d("onMessage.type:BINARY_ACK, onMessage veMetaMsg: " + veMetaMsg);
                if (veMetaMsg != null) {
                    if (mMessageHandler != null) {
                        if (mMainThreadHandler.hasMessages(HANDLER_WAIT_FOR_ACK_MSG, veMetaMsg.mid)) {
                            mMainThreadHandler.removeMessages(HANDLER_WAIT_FOR_ACK_MSG, veMetaMsg.mid);
                            mMessageHandler.onSendResult(IMessageHandler.SEND_RESULT_OK, veMetaMsg.mid);
                        }
                    }
                }
                break;
            // Text messages with or without ack are delivered the same way; the ack for TYPE_MSG
            // was already sent before this runs.
            case MessagePacket.TYPE_MSG:
            case MessagePacket.TYPE_MSG_DO_NOT_NEED_ACK:
                Logger.d("onMessage.type:TYPE_TEXT, onMessage:" + onMessage);
                if (mMessageHandler != null && onMessage.getMessage() instanceof VeMessage) {
                    mMessageHandler.onReceivedMessage(onMessage.getUserId(), (VeMessage) onMessage.getMessage());
                }
                break;
            // A heartbeat reply moves idle, disconnected or restarted states to connected and is
            // ignored by connected and stopped; resetting the counter keeps the timeout check from
            // firing.
            case MessagePacket.TYPE_MSG_HEARTBEAT_ACK: // 心跳回复
                mConnectionState.onConnected();
                mHeartbeatCount = 0;
                break;
            // The channel status reply completes init only once; repeats are ignored while
            // isInitSuccess stays true.
            case MessagePacket.TYPE_MSG_CHANNEL_STATUS_ACK: // 初始化
                if (!isInitSuccess) {
                    isInitSuccess = true;
                    mConnectionState.onConnected();
                    if (mMessageHandler != null) {
                        mMessageHandler.onInitSuccess();
                    }
                }
                break;
            // The file transfer result arrives as JSON in the text of a VeMessage and is decoded
            // by onLargeFileResult.
            case MessagePacket.TYPE_MSG_FILE_TRANS: // 大文件传输结果
                if ((onMessage.getMessage() instanceof VeMessage)) {
                    onLargeFileResult(((VeMessage) onMessage.getMessage()).text);
                } else {
                    Logger.e("trans file type 7, but wrong msg class: " + onMessage.getMessage().getClass().getSimpleName());
                }
                break;
			// Removing the pending sniffer message ends the resend loop; the reply then completes
			// init the same one-time way as the channel status ack.
			case MessagePacket.TYPE_MSG_NET_SNIFFER:
				Logger.v("mMainThreadHandler " + mMainThreadHandler + " sniffer :isInitSuccess " + isInitSuccess);
				mMainThreadHandler.removeMessages(HANDLER_MESSAGE_SNIFFER);
				if (!isInitSuccess) {
					isInitSuccess = true;
					mConnectionState.onConnected();
					if (mMessageHandler != null) {
						mMessageHandler.onInitSuccess();
					}
				}
				break;
			default:
                break;
        }
    }

    /**
     * Called from the constructor and again from the restarted state, so each call builds a new
     * handler, data handler, service connection and sending map.
     */
    private void init(Context context, String userId, String accessKey) {
        Logger.d("MessageChannelDelegate, userId: " + userId);
        Logger.d("MCC_Version : 1.0.10");

        // Keeps the application context so the delegate does not hold a shorter-lived context for
        // its lifetime.
        mContext = context.getApplicationContext();
        mPackageName = context.getPackageName();

        mUserId = userId;
        mSelf = Role.GAME;
        mAccessKey = accessKey;

        mSendingMsgQueue = new ConcurrentHashMap<>();

        initHandler();

        mDataHandler = new AidlDataHandler(this);
        // Routes by source role: CLIENT text packets go to onMessage, SYSTEM packets are parsed as
        // VeCmd and go to onCommand, and other roles are ignored.
        mDataHandler.setOnDataHandleListener(new AidlDataHandler.OnDataHandleListener() {
            @Override
            public void onMessage(String from, String to, String msgPacket) {
                Logger.v("+++DataHandler onMessage from " + from + " to " + to + " message " + msgPacket);
                Role source = Role.who(from);
                if (source == Role.CLIENT) {
                    MessageChannelDelegate.this.onMessage(msgPacket);
                } else if (source == Role.SYSTEM) {
                    VeCmd cmd = VeCmd.fromJson(msgPacket);
                    onCommand(cmd);
                }
            }

            @Override
			public void onBinaryMessage(String from, String to, String json, byte[] byteArray) {
				Logger.d("+++DataHandler onBinaryMessage from " + from + " to " + to + " messagePacket " + json);
				Role source = Role.who(from);
				// Binary packets are taken only from the CLIENT role.
				if (source == Role.CLIENT) {
					MessageChannelDelegate.this.onMessage(json, byteArray);
				}
			}

			@Override
            public void onStreamAdd(String stream) {
                MessageChannelDelegate.this.onStreamAdd(stream);
            }

            @Override
            public void onFailed(int code, String msg) {
                MessageChannelDelegate.this.onFailed(code, msg);
            }
        });

        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.d("onServiceConnected");
                mAidlConnectInterface = IConnectionManagerInterface.Stub.asInterface(service);
                try {
                    IBinder receiverBinder = mDataHandler.getReceiverBinder();
                    // Registers with the remote side by handing over the local receiver binder and
                    // gets back the binder used for sending.
                    IBinder senderBinder = mAidlConnectInterface.connect(mUserId, mPackageName, mAccessKey, receiverBinder);

                    // A null sender binder means the remote side rejected the credentials; this
                    // reports the failure and returns before onBinderConnected.
                    if (senderBinder == null) {
                        MessageChannelDelegate.this.onFailed(Constant.ERROR_CODE_CONNECT_VERIFY_FAILED, "Verified failed, check the accessKey");
                        return;
                    }
                    mDataHandler.setMessageSender(senderBinder);
                } catch (RemoteException ex) {
                    Logger.e("onServiceConnected: " + ex.getMessage());
                }
                MessageChannelDelegate.this.onBinderConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.w("onServiceDisconnected thread:" + Thread.currentThread());
                // Loss of the service goes through the same path as any binder drop: mark
                // disconnected, start rebinding, stop heartbeats.
                onBinderDisconnected(VeMessageChannelClient.DISCONNECT_REASON_SERVICE_DISCONNECT);
            }

        };
    }

    private void initHandler() {
        // Bound to the main looper, so every case below runs on the main thread regardless of
        // which thread posted it.
        mMainThreadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_MESSAGE_RECEIVE_MSG:
                        MessageChannelDelegate.this.handleReceiveMessage((MessagePacket<VeMessage>) msg.obj);
                        break;
					case HANDLER_MESSAGE_SNIFFER:
						Logger.v("mMainThreadHandler： " + mMainThreadHandler + " sniffer-loop ");
						sendMessageSniffier();
						break;
                    case HANDLER_MESSAGE_HEARTBEAT_TIMER:
                        // 低版本客户端不进行心跳检测
                        if (mClientVersion < MessagePacket.CLIENT_VERSION_HEARTBEAT) {
                            break;
                        }
                        // Removing pending ticks first keeps only one heartbeat timer alive even
                        // if several starts were posted.
                        removeMessages(HANDLER_MESSAGE_HEARTBEAT_TIMER);
                        sendMessageHeartbeat();
                        mHeartbeatCount++;
                        // With ticks at 0, 2, 4 and 6 s and no reply, the count reaches 4 on the
                        // fourth tick and exceeds the threshold of 3, so the state is told the
                        // link timed out about 6 s in.
                        if (mHeartbeatCount > HEARTBEAT_COUNT_THRESHOLD) {
                            Logger.w("Heartbeat timeout: " + mHeartbeatCount);
                            if (mClientVersion >= MessagePacket.CLIENT_VERSION_HEARTBEAT) {
                                mConnectionState.onDisconnected(VeMessageChannelClient.DISCONNECT_REASON_HEARTBEAT_TIMEOUT);
                            }
                        }
                        // The timer keeps running after a timeout, so a later heartbeat ack can
                        // move the disconnected state back to connected.
                        sendEmptyMessageDelayed(HANDLER_MESSAGE_HEARTBEAT_TIMER, HEARTBEAT_TIMEOUT);
                        break;
                    case HANDLER_MESSAGE_RECEIVE_CMD:
                        VeCmd cmd = (VeCmd) msg.obj;
                        if (cmd != null) {
                            // Only GENERAL_CMD_GET_EXTRA is forwarded, with the command text as
                            // the data; other commands are logged.
                            if (TextUtils.equals(cmd.cmd, Constant.GENERAL_CMD_GET_EXTRA)) {
                                if (mGeneralDataHandler != null) {
                                    mGeneralDataHandler.onGeneralDataBack(IGeneralDataHandler.ERROR_CODE_SUCCESS, cmd.text);
                                }
                            } else {
                                Logger.w("receiver other cmd : " + cmd.cmd);
                            }
                        }
                        break;

                    case HANDLER_MESSAGE_REBIND:
                        // Clearing before rescheduling keeps a single rebind message pending at a
                        // time.
                        removeMessages(HANDLER_MESSAGE_REBIND);
                        reconnect();
                        sendEmptyMessageDelayed(HANDLER_MESSAGE_REBIND, REBIND_TIMEOUT);
                        break;
                    case HANDLER_WAIT_FOR_ACK_MSG:
                        // The timeout obj is the message mid; the entry is dropped so a late ack
                        // finds nothing and reports nothing.
                        mSendingMsgQueue.remove((String) msg.obj);
                        if (mMessageHandler != null) {
                            // 仍连接时为超时，否则为连接断开
                            int failedType = (mConnectionState instanceof ConnectionStateConnected) ? IMessageHandler.SEND_FAILED_TIMEOUT : IMessageHandler.SEND_FAILED_DISCONNECT;
                            mMessageHandler.onSendResult(failedType, (String) msg.obj);
                        }
                        break;
                    default:
                        Logger.d("Message type is unknown: " + msg.what);
                        break;
                }
            }
        };
        Logger.d("initHandler mMainThreadHandler: " + mMainThreadHandler);
    }

    private String ACK_TAG = "ACK_TAG";

    /**
     * Ack timeout messages carry the mid as obj; Handler matches that object by reference, so the
     * ack paths pass the mid taken from the stored message rather than the incoming ack id string.
     */
    public static final int HANDLER_WAIT_FOR_ACK_MSG = 7;

    /**
     * Runs after the sender binder is set; the posted block marks the cloud runtime, starts
     * sniffing only on the first connection of a session, and stops the rebind loop.
     */
    private void onBinderConnected() {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(() -> {
            mIsCloudRuntime = true;
            Logger.fi("VeMessageChannelClient", "mBinderFirstConnected: " + mBinderFirstConnected);
            // 首次连接时开始发送 sniffer
            if (!mBinderFirstConnected) {
                mBinderFirstConnected = true;
                mSnifferId = FileDescriptorUtils.generateId();
                sendMessageSniffier();
            }
            stopRebindLoop();
        });

        // 低版本客户端直接设置为已连接状态
        Logger.fi("VeMessageChannelClient", "mClientVersion: " + mClientVersion);

        // For a peer version already known and below CLIENT_VERSION_HEARTBEAT, no heartbeat ack
        // will arrive, so the state moves to connected right away; this runs on the calling
        // thread, outside the posted block.
        if (mClientVersion < MessagePacket.CLIENT_VERSION_HEARTBEAT && mClientVersion != MessagePacket.CLIENT_VERSION_NOT_INITIALIZED && mConnectionState != null) {
            mConnectionState.onConnected();
        }
    }

    /**
     * Posts to the main thread so the state change, rebind start and heartbeat stop happen in
     * order with other handler work.
     */
    public void onBinderDisconnected(int reason) {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(() -> {
            mConnectionState.onDisconnected(reason);
            startRebindLoop();
            stopHeartbeatTimer();
        });
    }

    /**
     * Hands the command to the main thread; nothing is posted if the handler has not been created.
     */
    public void onCommand(VeCmd cmd) {
        if (mMainThreadHandler != null) {
            Message message = Message.obtain();
            message.what = HANDLER_MESSAGE_RECEIVE_CMD;
            message.obj = cmd;
            mMainThreadHandler.sendMessage(message);
        }
    }

    private void onFailed(int what, String msg) {
        Logger.e("onFailed, code: " + what + ", msg: " + msg);
        // Connection failures are reported to the app as ERROR_CODE_NOT_CLOUD_RUNTIME and clear
        // the cloud flag; send failures get a fixed text; other codes pass through unchanged.
        switch (what) {
            case Constant.ERROR_CODE_CONNECT_FAILED:
                mIsCloudRuntime = false;
                if (mMessageHandler != null) {
                    mMessageHandler.onFailed(Constant.ERROR_CODE_NOT_CLOUD_RUNTIME, "Not in cloud Runtime.");
                }
                return;
            case Constant.ERROR_CODE_SEND_FAILED:
                mMessageHandler.onFailed(Constant.ERROR_CODE_SEND_FAILED, "消息发送失败.");
                return;
        }
        if (mMessageHandler != null) {
            mMessageHandler.onFailed(what, msg);
        }
    }

    /**
     * Fields are read with opt methods, so missing ones become empty strings or 0; subType selects
     * the sent-file or received-file callback, and parse errors are printed and dropped.
     */
    private void onLargeFileResult(String text) {
        if (mFileTransportResultListener != null) {
            try {
                JSONObject jsonObject = new JSONObject(text);
                String filePath = jsonObject.optString("filePath");
                String md5 = jsonObject.optString("md5");
                Map<String, String> options = JsonUtils.json2Map(jsonObject.optJSONObject("options"));
                int sendResult = jsonObject.optInt("sendResult");
                int type = jsonObject.optInt("subType");
                if (type == IFileTransportResultListener.FLAG_SENDER_CLOUD_APP) {
                    mFileTransportResultListener.onSendFileResult(sendResult, filePath, md5, options);
                } else if (type == IFileTransportResultListener.FLAG_SENDER_VE_SDK) {
                    mFileTransportResultListener.onReceiveFileResult(sendResult, filePath, md5, options);
                } else {
                    Logger.e("file send call back invalid sub type : " + type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses on the calling thread; a parse failure is reported as ERROR_CODE_MESSAGE_FORMAT with
     * the raw string and nothing else happens.
     */
    public void onMessage(String jsonFormatMsgPacket) {
        Logger.v("---onMessage " + jsonFormatMsgPacket + ", mMainThreadHandler " + mMainThreadHandler);
        MessagePacket<VeMessage> onMessage = null;
        try {
            onMessage = MessagePacket.fromJson(jsonFormatMsgPacket, VeMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
            IMessageHandler messageHandler = mMessageHandler;
            if (messageHandler != null) {
                messageHandler.onFailed(Constant.ERROR_CODE_MESSAGE_FORMAT, "formating string:" + jsonFormatMsgPacket);
            }
        }
        if (onMessage != null) {
            // Only TYPE_MSG is acked, and the ack goes out before dispatch;
            // TYPE_MSG_DO_NOT_NEED_ACK and control packets get none.
            if (onMessage.getType() == MessagePacket.TYPE_MSG) {
                ackMessage(onMessage.getMessage());
            }
            // Dispatch is skipped when no message handler is set, so acks, heartbeat replies and
            // sniffer replies are then not processed either.
            if (mMessageHandler != null) {
                Message message = Message.obtain();
                message.what = HANDLER_MESSAGE_RECEIVE_MSG;
                message.obj = onMessage;
                mMainThreadHandler.sendMessage(message);
            }
        }
    }

    /**
     * 处理二进制消息的回调
     *
     * @param jsonFormatMsgPacket 消息的包装
     * @param binaryMessage       二进制消息
     */
    public void onMessage(String jsonFormatMsgPacket, byte[] binaryMessage) {
        // Binary counterpart of onMessage: the JSON carries the packet fields and the byte array
        // is copied into the payload's text before the same ack and dispatch steps.
        Logger.v("---onBinaryMessage " + jsonFormatMsgPacket + ", mMainThreadHandler " + mMainThreadHandler);
        MessagePacket<VeBinaryMessage> onMessage = null;
        try {
            onMessage = MessagePacket.fromJson(jsonFormatMsgPacket, VeBinaryMessage.class);
			onMessage.getMessage().text = Arrays.copyOf(binaryMessage, binaryMessage.length);
        } catch (Exception e) {
            Logger.e("onMessage exception: " + e.getMessage());
            IMessageHandler messageHandler = mMessageHandler;
            if (messageHandler != null) {
                messageHandler.onFailed(Constant.ERROR_CODE_MESSAGE_FORMAT, "formating string:" + onMessage);
            }
        }
        if (onMessage != null) {
            // Only TYPE_MSG_BINARY_MSG is acked, answered with TYPE_MSG_BINARY_MSG_ACK by
            // ackMessage.
            if (onMessage.getType() == MessagePacket.TYPE_MSG_BINARY_MSG) {
                ackMessage(onMessage.getMessage());
            }
            if (mMessageHandler != null) {
                Message message = Message.obtain();
                message.what = HANDLER_MESSAGE_RECEIVE_MSG;
                message.obj = onMessage;
                mMainThreadHandler.sendMessage(message);
            }
        }
    }


    /**
     * Forwards the new stream name to the main thread.
     */
    public void onStreamAdd(String streamName) {
        if (mMainThreadHandler != null) {
            Message message = Message.obtain();
            message.what = HANDLER_MESSAGE_ON_STREAM_ADD;
            message.obj = streamName;
            mMainThreadHandler.sendMessage(message);
        }
    }

    /**
     * 绑定上游的mcs
     */
    public void connect() {
        // A failed lookup or bind is reported as ERROR_CODE_CONNECT_FAILED, which onFailed turns
        // into the not-cloud-runtime error.
        if (!findAndBindService(mContext)) {
            onFailed(Constant.ERROR_CODE_CONNECT_FAILED, "service not found");
        }
    }

    public String createDataStream(int mode) {
        return mDataHandler.createDataStream(mode);
    }

    public void releaseDataStream(String streamName) {
        mDataHandler.releaseDataStream(streamName, false);
    }

    /**
     * Only the connected state counts; idle, restarted, disconnected and stopped all report false.
     */
    public boolean isConnected() {
        return mConnectionState instanceof ConnectionStateConnected;
    }

    /**
     * From idle or stopped this moves to restarted, which re-inits and reconnects; the other
     * states only log it.
     */
    public void onRecvMcsInit() {
        Logger.d("");
        mConnectionState.onMCSInit();
    }

    /**
     * Every state except stopped moves to stopped, whose enter notifies the app and destroys the
     * channel.
     */
    public void onRecvMcsReleaseChannel() {
        Logger.d("");
        mConnectionState.onMCSReleaseChannel();
    }

    /**
     * Regular messages are logged at debug level and control packets at verbose; the return code
     * from the data handler tells callers whether to queue the packet.
     */
    public int send(Role endpoint, MessagePacket<? extends VeMetaMessage> data) {
        if (data.getType() == MessagePacket.TYPE_MSG
                || data.getType() == MessagePacket.TYPE_MSG_BINARY_MSG) {
            Logger.d("send:" + data);
        } else {
            Logger.v("send:" + data);
        }
        return mDataHandler.sendMessageTo(mSelf, endpoint, data);
    }

    public void sendCommandToSystem(VeCmd sysCmd) {
        MessagePacket<VeCmd> data = new MessagePacket<>(MessagePacket.TYPE_CMD);
        data.setUserId(mUserId);
        data.setMessage(sysCmd);
        // A failed command is queued without an ack flag and resent through this method on the
        // next connected state.
        int sendReturn = send(Role.SYSTEM, data);
        if (sendReturn != Constant.CODE_SEND_SUCCESS) {
            putMessageToPendingQueue(sysCmd, false);
        }
    }

    /**
     * Fire-and-forget ping with empty text; its send result is not checked and it is never queued.
     */
    public void sendMessageHeartbeat() {
        Logger.v("---heartbeat");
        MessagePacket<VeMessage> data = new MessagePacket<>(MessagePacket.TYPE_MSG_HEARTBEAT);
        VeMessage veMessage = new VeMessage();
        veMessage.text = "";
        data.setMessage(veMessage);
        data.setUserId(mUserId);
        send(Role.CLIENT, data);
    }

	/**
	 * Each call sends one sniffer packet and schedules the next, and the handler calls back here,
	 * so sniffing repeats every second until a reply removes the pending message.
	 */
	public void sendMessageSniffier() {
		Logger.v("---sniffer");
		MessagePacket<VeMessage> data = new MessagePacket<>(MessagePacket.TYPE_MSG_NET_SNIFFER);
		VeMessage veMessage = new VeMessage();
		veMessage.text = mSnifferId;
		data.setMessage(veMessage);
		data.setUserId(mUserId);
		send(Role.CLIENT, data);
		mMainThreadHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_SNIFFER, SNIFFER_TIMEOUT);
	}

    public void setMessageHandler(IMessageHandler messageHandler) {
        mMessageHandler = messageHandler;
    }

    public void setGeneralDataHandler(IGeneralDataHandler mGeneralDataHandler) {
        this.mGeneralDataHandler = mGeneralDataHandler;
    }

    public void setFileTransportResultListener(IFileTransportResultListener fileSendListener) {
        mFileTransportResultListener = fileSendListener;
    }

    /**
     * Checks run in order (timeout, connection, binary support, type) and each failure is reported
     * through onFailed, so messages sent while not connected are rejected rather than queued.
     */
    public void sendMessageToClient(VeMetaMessage metaMessage, boolean needAck, long timeout) {

        if (!checkTimeoutValid(timeout, "Bad timeout!")) {
            return;
        }
        if (!checkConnected(mConnectionState, "not connected!")) {
            return;
        }
        if (!checkBinaryMessageSupport(metaMessage)){
            return;
        }

        Integer msgType = getMsgType(metaMessage, needAck);
        if (msgType == null) {
            return;
        }
        MessagePacket<VeMetaMessage> messagePacket = new MessagePacket<>(msgType);
        messagePacket.setUserId(mUserId);
        // Binary messages are wrapped through clone() while text messages go into the packet as
        // given.
        if (metaMessage instanceof VeBinaryMessage) {
            messagePacket.setMessage(((VeBinaryMessage) metaMessage).clone());
        } else {
            messagePacket.setMessage(metaMessage);
        }
        // The map entry and timeout are registered before the packet goes out, so an ack can
        // always find them.
        if (needAck) {
            Message message = Message.obtain();
            message.what = HANDLER_WAIT_FOR_ACK_MSG;
            message.obj = metaMessage.mid;
            mSendingMsgQueue.put(metaMessage.mid, metaMessage); // 插入需要处理ACK的消息
            mMainThreadHandler.sendMessageDelayed(message, timeout);
        }
        int sendReturn = send(Role.CLIENT, messagePacket);
        // A failed send queues the original message with its ack flag; its timeout stays
        // scheduled, and replay after reconnect registers a fresh one.
        if (sendReturn != Constant.CODE_SEND_SUCCESS) {
            putMessageToPendingQueue(metaMessage, needAck);
            Logger.d("sendMessageToClient: put message to pending queue: " + messagePacket);
        }
    }


    /**
     * Stream calls go straight to the data handler with no connection-state check.
     */
    public int sendStreamData(String streamName, byte[] data, int channelIndex, int dataLen) {
        return mDataHandler.sendStreamData(streamName, data, channelIndex, dataLen);
    }

    public void subscribeStream(String substream, IRemoteStreamChannelListener listener) {
        mDataHandler.subscribeStream(substream, listener);
    }

    public void destroy() {
        // Marks the delegate destroyed first so a rebind already running stops reconnecting.
        mDestroy = true;

        mDataHandler.destroy();
        if (mAidlConnectInterface != null) {
            try {
                mAidlConnectInterface.disconnect(mUserId);
            } catch (RemoteException exception) {
                Logger.w(exception.getMessage());
            }
        }
        try {
            // Unbinding is attempted even if binding never succeeded; the resulting exception is
            // logged and ignored.
            mContext.unbindService(mServiceConnection);
        } catch (Exception ex) {
            Logger.w(ex.getMessage());
        }

        // 恢复默认值
        mClientVersion = MessagePacket.CLIENT_VERSION_NOT_INITIALIZED;
        mBinderFirstConnected = false;
        isInitSuccess = false;

        if (mMainThreadHandler != null) {
            // Clearing all handler messages stops heartbeat, sniffer and rebind loops and cancels
            // ack timeouts, so messages still awaiting an ack get no result callback.
            mMainThreadHandler.removeCallbacksAndMessages(null);
        }
        mPendingQueue.clear();
        if (mSendingMsgQueue != null) {
            mSendingMsgQueue.clear();
        }
    }

    /**
     * 私有的内部方法
     */


    private void reconnect() {
        // Called by the rebind loop every REBIND_TIMEOUT; each failed attempt goes through connect
        // and reports a connection failure.
        Logger.w("call reconnect: destroy = " + mDestroy);
        if (!mDestroy) {
            this.connect();
        }
    }

    /**
     * 往消息队列内插入新的消息
     * 队列包含 msg 和 needsAck 属性，避免下次重连 MCS 后不知道是哪一种属性。
     * 队列超过 200 条时丢弃最早的消息。
     *
     * @param msg 消息内容
     * @param needsAck 是否需要 ack
     */
    private void putMessageToPendingQueue(VeMetaMessage msg, boolean needsAck) {
        // The cap drops from the front, e.g. the 201st add removes the oldest entry and keeps 200.
        mPendingQueue.add(new PendingMessage(msg, needsAck));
        if (mPendingQueue.size() > 200) {
            mPendingQueue.removeFirst();
        }
    }

    /**
     * 启动定时发送 PING 的逻辑
     */
    private void startHeartbeatTimer() {
        Logger.fi("VeMessageChannelClient", "");
        // Posted so the first tick fires on the main thread; the tick then reschedules itself
        // every HEARTBEAT_TIMEOUT.
        mMainThreadHandler.post(() -> mMainThreadHandler.sendEmptyMessage(HANDLER_MESSAGE_HEARTBEAT_TIMER));
    }

    private void stopHeartbeatTimer() {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(() -> mMainThreadHandler.removeMessages(HANDLER_MESSAGE_HEARTBEAT_TIMER));
    }

    /**
     * 启动轮询重连的逻辑
     */
    private void startRebindLoop() {
        // After destroy no rebind is started; otherwise the first attempt runs at once and then
        // every REBIND_TIMEOUT.
        Logger.fi("VeMessageChannelClient", "");
        //已经destroy了就不要再rebind了。
        if (mDestroy) {
            return;
        }
        mMainThreadHandler.post(() -> mMainThreadHandler.sendEmptyMessage(HANDLER_MESSAGE_REBIND));
    }

    private void stopRebindLoop() {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(() -> mMainThreadHandler.removeMessages(HANDLER_MESSAGE_REBIND));
    }

    /**
     * Initial state: MCS INIT goes to restarted, release goes to stopped, any connection signal
     * goes to connected, and disconnects are ignored.
     */
    private class ConnectionStateIdle implements IConnectionState {

        @Override
        public void enter() {
            Logger.d("enter " + ConnectionStateIdle.class.getSimpleName());
        }

        @Override
        public void exit() {
            Logger.d("exit " + ConnectionStateIdle.class.getSimpleName());
        }

        @Override
        public void onMCSInit() {
            Logger.d("state: " + ConnectionStateIdle.class.getSimpleName());
            this.exit();
            mConnectionState = mConnectionStateRestarted;
            mConnectionState.enter();
        }

        @Override
        public void onMCSReleaseChannel() {
            this.exit();
            mConnectionState = mConnectionStateStopped;
            mConnectionState.enter();
            Logger.d("state: " + ConnectionStateIdle.class.getSimpleName());
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + ConnectionStateIdle.class.getSimpleName());
            this.exit();
            mConnectionState = mConnectionStateConnected;
            mConnectionState.enter();
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + ConnectionStateIdle.class.getSimpleName() + ", reason: " + reason);
        }
    }

    /**
     * Entered from idle, disconnected or restarted on a connection signal; MCS INIT is ignored
     * here and a disconnect moves to the disconnected state.
     */
    private class ConnectionStateConnected implements IConnectionState {

        @Override
        public void enter() {
            Logger.d("enter " + ConnectionStateConnected.class.getSimpleName());

            Logger.fi("VeMessageChannelClient", "mClientVersion: " + mClientVersion);
            // Heartbeats start only for peers that support them: one ping right away plus the
            // repeating timer.
            if (mClientVersion >= MessagePacket.CLIENT_VERSION_HEARTBEAT) {
                sendMessageHeartbeat();
                startHeartbeatTimer();
            }

            // 重新发送断开期间缓存的消息
            Logger.w("reconnect succcess, pendingSize=" + mPendingQueue.size());
            // Copying and clearing before the loop means messages that fail again are queued for
            // the next connection instead of joining this pass.
            List<PendingMessage> pendingQueue = new ArrayList<>(mPendingQueue);
            mPendingQueue.clear();
            for (PendingMessage data : pendingQueue) {
                if (data.msg instanceof VeCmd) {
                    sendCommandToSystem((VeCmd) data.msg);
                } else {
                    // Replayed messages use MESSAGE_ACK_DEFAULT_TIMEOUT because the original
                    // timeout was not stored.
                    sendMessageToClient(data.msg, data.needsAck, MESSAGE_ACK_DEFAULT_TIMEOUT);
                }
            }
            if (mMessageHandler != null) {
                mMessageHandler.onConnectionStateChanged(VeMessageChannelClient.CONNECTION_STATE_CONNECTED);
            }
        }

        @Override
        public void exit() {
            Logger.d("exit " + ConnectionStateConnected.class.getSimpleName());
        }

        @Override
        public void onMCSInit() {
            Logger.e("state: " + ConnectionStateConnected.class.getSimpleName());
        }

        @Override
        public void onMCSReleaseChannel() {
            Logger.d("state: " + ConnectionStateConnected.class.getSimpleName());
            this.exit();
            mConnectionState = mConnectionStateStopped;
            mConnectionState.enter();
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + ConnectionStateConnected.class.getSimpleName());
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + ConnectionStateConnected.class.getSimpleName() + ", reason: " + reason);
            this.exit();
            mConnectionState = mConnectionStateDisconnected;
            mConnectionState.enter();
        }
    }

    /**
     * Entered when a connected link drops; a connection signal returns to connected, release goes
     * to stopped, and further disconnects are ignored.
     */
    private class ConnectionStateDisconnected implements IConnectionState {

        @Override
        public void enter() {
            Logger.d("enter " + ConnectionStateDisconnected.class.getSimpleName());
            mMessageHandler.onConnectionStateChanged(VeMessageChannelClient.CONNECTION_STATE_DISCONNECTED);
        }

        @Override
        public void exit() {
            Logger.d("exit " + ConnectionStateDisconnected.class.getSimpleName());
        }

        @Override
        public void onMCSInit() {
            Logger.e("state: " + ConnectionStateDisconnected.class.getSimpleName());
        }

        @Override
        public void onMCSReleaseChannel() {
            Logger.d("state: " + ConnectionStateDisconnected.class.getSimpleName());
            this.exit();
            mConnectionState = mConnectionStateStopped;
            mConnectionState.enter();
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + ConnectionStateDisconnected.class.getSimpleName());
            this.exit();
            mConnectionState = mConnectionStateConnected;
            mConnectionState.enter();
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + ConnectionStateDisconnected.class.getSimpleName() + ", reason: " + reason);
        }
    }

    /**
     * Terminal until MCS INIT: entering it reports CONNECTION_STATE_STOP and destroys the channel,
     * and only INIT leads to restarted.
     */
    private class ConnectionStateStopped implements IConnectionState {

        @Override
        public void enter() {
            Logger.d("enter " + ConnectionStateStopped.class.getSimpleName());
            mMessageHandler.onConnectionStateChanged(VeMessageChannelClient.CONNECTION_STATE_STOP);
            destroy();
        }

        @Override
        public void exit() {
            Logger.d("exit " + ConnectionStateStopped.class.getSimpleName());
        }

        @Override
        public void onMCSInit() {
            Logger.d("state: " + ConnectionStateStopped.class.getSimpleName());
            this.exit();
            mConnectionState = mConnectionStateRestarted;
            mConnectionState.enter();
        }

        @Override
        public void onMCSReleaseChannel() {
            Logger.d("state: " + ConnectionStateStopped.class.getSimpleName());
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + ConnectionStateStopped.class.getSimpleName());
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + ConnectionStateStopped.class.getSimpleName() + ", reason: " + reason);
        }
    }

    /**
     * Entering clears mDestroy, rebuilds the delegate with the stored context and credentials, and
     * binds again; it stays here until a connection signal or a release.
     */
    private class ConnectionStateRestarted implements IConnectionState {

        @Override
        public void enter() {
            Logger.d("enter " + ConnectionStateRestarted.class.getSimpleName());
            mDestroy = false;
            init(mContext, mUserId, mAccessKey);
            connect();
        }

        @Override
        public void exit() {
            Logger.d("exit " + ConnectionStateRestarted.class.getSimpleName());
        }

        @Override
        public void onMCSInit() {
            Logger.e("state: " + ConnectionStateRestarted.class.getSimpleName());
        }

        @Override
        public void onMCSReleaseChannel() {
            Logger.d("state: " + ConnectionStateRestarted.class.getSimpleName());
            this.exit();
            mConnectionState = mConnectionStateStopped;
            mConnectionState.enter();
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + ConnectionStateRestarted.class.getSimpleName());
            this.exit();
            mConnectionState = mConnectionStateConnected;
            mConnectionState.enter();
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + ConnectionStateRestarted.class.getSimpleName() + ", reason: " + reason);
        }
    }

    /**
     * Pairs a failed message with its ack flag so replay after reconnect sends it with the same
     * ack behaviour.
     */
    private static class PendingMessage {
        private final VeMetaMessage msg;
        private final boolean needsAck;

        public PendingMessage(VeMetaMessage msg, boolean needsAck) {
            this.msg = msg;
            this.needsAck = needsAck;
        }
    }

}
