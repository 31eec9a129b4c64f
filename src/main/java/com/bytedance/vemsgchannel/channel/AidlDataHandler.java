/*
 * Connects this process to a peer process over binder. Calls from the peer arrive on the stub in
 * mReceiverV2 and are passed to the registered OnDataHandleListener, while outgoing messages and
 * stream announcements go through mReplyV2, the proxy built in setMessageSender. Outgoing
 * MemoryFileOutputStreams live in mStreamMap and incoming MemoryFileInputStreamThreads in
 * mThreadMap, both keyed by stream id; threads remove themselves through onThreadClose. Until
 * setMessageSender has been called, sendMessageTo reports failure and createDataStream keeps new
 * streams local. When the peer binder dies, or on destroy, closeStreaming closes every outgoing
 * stream with the abort flag and closes every incoming thread.
 */
package com.bytedance.vemsgchannel.channel;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.vemsgchannel.IMsgChannelInterfaceV2;
import com.bytedance.vemsgchannel.IStreamLockInterface;
import com.bytedance.vemsgchannel.api.Constant;
import com.bytedance.vemsgchannel.api.IRemoteStreamChannelListener;
import com.bytedance.vemsgchannel.api.VeBinaryMessage;
import com.bytedance.vemsgchannel.api.VeMessage;
import com.bytedance.vemsgchannel.api.VeMessageChannelClient;
import com.bytedance.vemsgchannel.api.VeMetaMessage;
import com.bytedance.vemsgchannel.datastream.MemoryFileInputStreamThread;
import com.bytedance.vemsgchannel.datastream.MemoryFileOutputStream;
import com.bytedance.vemsgchannel.utils.Logger;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AidlDataHandler implements MemoryFileInputStreamThread.OnCloseListener {

    /**
     * Set to null by destroy; after that, incoming messages are still logged but are not delivered
     * and send failures are not reported.
     */
    private OnDataHandleListener mListener;

    private ConcurrentHashMap<String, MemoryFileOutputStream> mStreamMap = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, MemoryFileInputStreamThread> mThreadMap = new ConcurrentHashMap<>();

    private IMsgChannelInterfaceV2 mReplyV2;

    private BinderDeathRecipient mBinderDeathRecipient;

    private MessageChannelDelegate mMessageChannelDelegate;

    public AidlDataHandler(MessageChannelDelegate delegate) {
        mMessageChannelDelegate = delegate;
    }

    /**
     * Handed to the peer through getReceiverBinder. As an AIDL stub, its methods run on binder
     * threads, concurrently with calls made locally on this handler.
     */
    private IMsgChannelInterfaceV2 mReceiverV2 = new IMsgChannelInterfaceV2.Stub() {
        @Override
        public void onMessage(String from, String to, String msg) {
            onReceiveMessage(from, to, msg);
        }

        @Override
        public void onMemoryFileInputStream(String streamId, int length, ParcelFileDescriptor fd, IStreamLockInterface sli) {
            onRemoteAddStream(streamId, length, fd, sli);
        }

        @Override
        public void onBinaryMessage(String fromRole, String toRole, String messagePacket, VeBinaryMessage binaryMessage) {
            onReceiveMessage(fromRole,toRole,messagePacket,binaryMessage);
        }
    };

    /**
     * releaseDataStream removes keys from mStreamMap while this loop walks its keySet. Closing a
     * thread can also call onThreadClose, which removes it from mThreadMap during the second loop.
     * ConcurrentHashMap's weakly consistent iterators allow both without
     * ConcurrentModificationException, and clear() then drops any entry still left.
     */
    private void closeStreaming(){
        Set<String> streamIds = mStreamMap.keySet();
        for (String streamId : streamIds) {
            releaseDataStream(streamId, true);
        }

        Collection<MemoryFileInputStreamThread> threads = mThreadMap.values();
        for (MemoryFileInputStreamThread thread : threads) {
            thread.close();
        }
        mThreadMap.clear();
    }

    private void onReceiveMessage(String from, String to, String msg) {
        Logger.d("+++onReceiveMessage from " + from + " to " + to + " msg " + msg);
        if (mListener != null) {
            mListener.onMessage(from, to, msg);
        }
    }

    /**
     * binaryMessage is dereferenced only when a listener is set, and only its text bytes reach the
     * listener.
     */
    private void onReceiveMessage(String from, String to, String messagePacket,VeBinaryMessage binaryMessage) {
        Logger.d("+++onReceiveMessage from " + from + " to " + to + " messagePacket " + messagePacket);
        if (mListener != null){
            mListener.onBinaryMessage(from,to,messagePacket,binaryMessage.text);
        }
    }

    /**
     * The thread is put in mThreadMap and the listener is told before start(). This means a
     * listener that calls subscribeStream from onStreamAdd finds the thread and attaches its data
     * listener before any reading begins.
     */
    private void onRemoteAddStream(String streamId, int length, ParcelFileDescriptor fd, IStreamLockInterface sli) {
        Logger.w( "onDataStreamAdd, streamId:" + streamId +", capacity:" + length);
        MemoryFileInputStreamThread thread = new MemoryFileInputStreamThread(streamId, length, fd, sli);
        thread.setOnCloseListener(this);
        mThreadMap.put(streamId, thread);
        if (mListener != null) {
            mListener.onStreamAdd(streamId);
        }
        thread.start();
    }

    public void setOnDataHandleListener(OnDataHandleListener listener) {
        this.mListener = listener;
    }

    public IBinder getReceiverBinder() {
        return mReceiverV2.asBinder();
    }

    /**
     * Called by an input thread as it closes. After this, subscribeStream no longer finds that id.
     */
    @Override
    public void onThreadClose(String streamId) {
        mThreadMap.remove(streamId);
    }

    public interface OnDataHandleListener {
        void onMessage(String from, String to, String msg);

        void onFailed(int errorCode, String errorMsg);

        void onStreamAdd(String streamId);

        void onBinaryMessage(String from, String to, String messagePacket, byte[] text);
    }

    /**
     * Returns the id even when no peer is set or the remote call fails; the stream stays in
     * mStreamMap until releaseDataStream or closeStreaming. Throws IllegalStateException when the
     * stream can't be made.
     */
    public String createDataStream(int capacity) {
        MemoryFileOutputStream stream = new MemoryFileOutputStream(capacity);
        String streamId = stream.getStreamId();
        ParcelFileDescriptor fd = stream.getDescriptor();
        IStreamLockInterface sli = stream.getStreamLockInterface();
        mStreamMap.put(streamId, stream);
        Logger.w("createDataStream:streamId=" + streamId + ", capacity=" + capacity);

        // With no proxy yet, the stream exists only locally and the peer never learns its id.
        if (mReplyV2 != null) {
            try {
                mReplyV2.onMemoryFileInputStream(streamId, capacity, fd, sli);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return streamId;
    }

    public void releaseDataStream(String streamId, boolean isAbort) {
        // remove() comes before close, so a second release of the same id, or a release during
        // closeStreaming, finds nothing and does nothing.
        MemoryFileOutputStream stream = mStreamMap.remove(streamId);
        if (stream != null) {
            stream.close(isAbort);
        }
    }

    public void setMessageSender(IBinder binder) {
        Logger.d("setMessageSender");
        // Builds the outgoing proxy and links a death recipient to the same binder. On death, the
        // streams are closed before the delegate is told, with DISCONNECT_REASON_BINDER_DIED.
        mReplyV2 = IMsgChannelInterfaceV2.Stub.asInterface(binder);
        mBinderDeathRecipient = new BinderDeathRecipient(binder, new BinderDeathRecipient.OnDeadListener() {
            @Override
            public void onBinderDied() {
                Logger.e("msg binder died.");
                closeStreaming();
                mMessageChannelDelegate.onBinderDisconnected(VeMessageChannelClient.DISCONNECT_REASON_BINDER_DIED);
            }
        });

    }

    /**
     * With both mListener and mReplyV2 null after this, a later sendMessageTo takes the first
     * branch with no listener and returns -1.
     */
    public void destroy() {
        closeStreaming();
        if(mBinderDeathRecipient != null){
            mBinderDeathRecipient.unlinkToDeath();
        }
        mListener = null;
        mReplyV2 = null;
    }

    public int sendStreamData(String streamId, byte[] bytes, int offset, int length) {
        MemoryFileOutputStream stream = mStreamMap.get(streamId);
        if (stream != null) {
            // Returns whatever the stream's send returns. An unknown or already released id gives
            // -1.
            return stream.send(bytes, offset, length);
        }
        return -1;
    }

    public void subscribeStream(String streamId, IRemoteStreamChannelListener listener) {
        MemoryFileInputStreamThread thread = mThreadMap.get(streamId);
        // Does nothing when the id is unknown or the input thread has already closed.
        if (thread != null) {
            thread.setDataStreamListener(listener);
        }
    }

    /**
     * Return codes: -3 when unsendable and a listener was told, -1 when unsendable with no
     * listener, -2 when the remote call threw, Constant.CODE_SEND_SUCCESS after a send that threw
     * nothing.
     */
    public int sendMessageTo(Constant.Role from, Constant.Role to, MessagePacket<? extends VeMetaMessage> messagePacket) {
        int ret;
        if (mReplyV2 == null || from == to) {
            if (mListener != null) {
                String str = "";
                // mReplyV2 is tested first, so a null proxy combined with from == to reports
                // "messenger null".
                if (mReplyV2 == null) {
                    str = "messenger null";
                } else if (from == to) {
                    str = "can't send message to self.";
                }
                mListener.onFailed(Constant.ERROR_CODE_SEND_FAILED, str);
                ret = -3;
            } else {
                ret = -1;
            }
        } else {
            try {
                // Messages that are neither VeMessage nor VeBinaryMessage are silently not sent
                // yet still count as sent.
                if (messagePacket.getMessage() instanceof VeMessage) {
                    mReplyV2.onMessage(from.desc, to.desc, messagePacket.toJson());
                }else if (messagePacket.getMessage() instanceof VeBinaryMessage){
                    VeBinaryMessage message = (VeBinaryMessage) messagePacket.getMessage();
                    mReplyV2.onBinaryMessage(from.desc,to.desc,messagePacket.toJson(),message);
                }
                ret = Constant.CODE_SEND_SUCCESS;
            } catch (RemoteException e) {
                Logger.e("sendMessageTo e: " + e.getMessage());
                ret = -2;
                if (mListener != null) {
                    mListener.onFailed(Constant.ERROR_CODE_SEND_FAILED, e.getMessage());
                }
            }

        }
        // Packets of type TYPE_MSG, TYPE_CMD and TYPE_MSG_BINARY_MSG are logged at debug level.
        // All other types, for example TYPE_MSG_HEARTBEAT (6) or any ack, are logged at verbose
        // level.
        if (messagePacket.getType() != MessagePacket.TYPE_MSG && messagePacket.getType() != MessagePacket.TYPE_CMD && messagePacket.getType() != MessagePacket.TYPE_MSG_BINARY_MSG){
            Logger.v("---sendMessageTo from " + from + " to " + to + " message " + messagePacket + " ret " + ret);
        }else Logger.d("---sendMessageTo from " + from + " to " + to + " message " + messagePacket + " ret " + ret);
        return ret;
    }

}
