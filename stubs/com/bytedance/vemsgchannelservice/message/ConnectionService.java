/*
 * Stands in for the cloud phone's message channel service (MCS): another app on the device, which
 * the game's channel client finds and binds by the action ACTION. connect takes only the access key
 * that is the MD5 hex of the package name, hands the game a sender binder and plays the cloud client
 * from what it receives: answers the sniffer and heartbeats, acks messages that want an ack and
 * sends each text and binary message back, answers get_extra, reports a send_file result, reads the
 * data streams the game creates and writes streams of its own. drop() kills the link's binder,
 * releaseChannel() and restart() send the MCS broadcasts. Every binder it hands out or takes is
 * seen as another process's binder (RemoteBinder): calls go through the AIDL proxies and parcels.
 */
package com.bytedance.vemsgchannelservice.message;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.vemsgchannel.IConnectionManagerInterface;
import com.bytedance.vemsgchannel.IMsgChannelInterfaceV2;
import com.bytedance.vemsgchannel.IStreamLockInterface;
import com.bytedance.vemsgchannel.api.IRemoteStreamChannelListener;
import com.bytedance.vemsgchannel.api.VeBinaryMessage;
import com.bytedance.vemsgchannel.datastream.MemoryFileInputStreamThread;
import com.bytedance.vemsgchannel.datastream.MemoryFileOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionService extends Service {
    public static final String ACTION = "com.bytedance.vemsgchannelservice.message.ConnectionService";

    /** Version the played cloud client writes in its packets (binary messages from 20231024). */
    public volatile int clientVersion = 20231024;
    /** While false, messages that want an ack get none. */
    public volatile boolean acking = true;
    /** Answered to get_extra, as a JSON object. */
    public final Map<String, String> extra = new ConcurrentHashMap<>();
    /** Every packet the game sent, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** Bytes read from each stream the game created, and how each ended ("EOF" or the failure). */
    public final Map<String, ByteArrayOutputStream> streams = new ConcurrentHashMap<>();
    public final Map<String, String> streamEnds = new ConcurrentHashMap<>();
    /** The user connected now; null after disconnect. */
    public volatile String userId;

    private volatile IMsgChannelInterfaceV2 game;
    private volatile RemoteBinder sender;
    private final Map<String, MemoryFileOutputStream> outStreams = new ConcurrentHashMap<>();

    private final RemoteBinder manager = new RemoteBinder(new IConnectionManagerInterface.Stub() {
        @Override
        public IBinder connect(String user, String packageName, String accessKey, IBinder receiver) {
            if (!DigestUtils.md5Hex(packageName).equals(accessKey)) {
                return null;
            }
            // the same user again without a disconnect: its link was lost, tell it the link is back
            boolean back = user.equals(userId);
            userId = user;
            game = IMsgChannelInterfaceV2.Stub.asInterface(new RemoteBinder(receiver));
            sender = new RemoteBinder(new Sender());
            if (back) {
                toGame("client", packet(106, null, new JSONObject()));
            }
            return sender;
        }

        @Override
        public void disconnect(String user) {
            if (user.equals(userId)) {
                userId = null;
                game = null;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return manager;
    }

    /** Kills the binder of the current link, as when this service's process dies. */
    public void drop() {
        game = null;
        sender.kill();
    }

    public void releaseChannel() {
        sendBroadcast(new Intent("com.volcengine.messagechannel.MCS_RELEASE_CHANNEL"));
    }

    public void restart() {
        sendBroadcast(new Intent("com.volcengine.messagechannel.MCS_INIT"));
    }

    /** Announces a new stream to the game and returns its id. */
    public String openStream(int capacity) throws RemoteException {
        MemoryFileOutputStream out = new MemoryFileOutputStream(capacity);
        outStreams.put(out.getStreamId(), out);
        game.onMemoryFileInputStream(out.getStreamId(), capacity, out.getDescriptor(),
                IStreamLockInterface.Stub.asInterface(new RemoteBinder(out.getStreamLockInterface().asBinder())));
        return out.getStreamId();
    }

    public void writeStream(String streamId, byte[] bytes) {
        outStreams.get(streamId).send(bytes, 0, bytes.length);
    }

    public void closeStream(String streamId) {
        outStreams.remove(streamId).close(false);
    }

    private class Sender extends IMsgChannelInterfaceV2.Stub {
        @Override
        public void onMessage(String from, String to, String msg) {
            JSONObject packet = parse(msg);
            received.add(packet);
            if ("system".equals(to)) {
                onCommand(packet.optJSONObject("message"));
            } else {
                onPacket(packet, null);
            }
        }

        @Override
        public void onBinaryMessage(String fromRole, String toRole, String messagePacket, VeBinaryMessage binaryMessage) {
            JSONObject packet = parse(messagePacket);
            received.add(packet);
            onPacket(packet, binaryMessage);
        }

        @Override
        public void onMemoryFileInputStream(final String streamId, int length, ParcelFileDescriptor fd, IStreamLockInterface sli) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            streams.put(streamId, bytes);
            MemoryFileInputStreamThread reader = new MemoryFileInputStreamThread(streamId, length, fd,
                    IStreamLockInterface.Stub.asInterface(new RemoteBinder(sli.asBinder())));
            reader.setDataStreamListener(new IRemoteStreamChannelListener() {
                @Override
                public void onFailed(int errCode, String msg) {
                    streamEnds.put(streamId, errCode + ": " + msg);
                }

                @Override
                public void onReceiveStream(String from, byte[] buf) {
                    bytes.write(buf, 0, buf.length);
                }

                @Override
                public void onClosed() {
                    streamEnds.putIfAbsent(streamId, "EOF");
                }
            });
            reader.start();
        }
    }

    private void onPacket(JSONObject packet, VeBinaryMessage binary) {
        int type = packet.optInt("type");
        JSONObject message = packet.optJSONObject("message");
        switch (type) {
            case 4: // sniffer: sent back as it came
                toGame("client", packet(4, null, message));
                break;
            case 6: // heartbeat
                toGame("client", packet(106, null, message));
                break;
            case 0:
            case 3:
                if (type == 0 && acking) {
                    toGame("client", packet(1, message.optString("mid"), message));
                }
                toGame("client", packet(type, null, json("mid", newId(), "text", message.optString("text"),
                        "time", System.currentTimeMillis())));
                break;
            case 8:
            case 9:
                if (type == 8 && acking) {
                    toGame("client", packet(108, message.optString("mid"), message));
                }
                VeBinaryMessage back = new VeBinaryMessage();
                back.text = binary.text;
                try {
                    game.onBinaryMessage("client", "game", packet(type, null, back.toJson()).toString(), back);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            default: // acks of what was sent to the game
                break;
        }
    }

    private void onCommand(JSONObject cmd) {
        String name = cmd.optString("cmd");
        if ("get_extra".equals(name)) {
            toGame("system", json("mid", newId(), "cmd", name, "text", new JSONObject(extra).toString(),
                    "time", System.currentTimeMillis()));
        } else if ("send_file".equals(name)) {
            JSONObject args = parse(cmd.optString("text"));
            String path = args.optString("filePath");
            String md5 = "";
            try (FileInputStream in = new FileInputStream(new File(path))) {
                md5 = DigestUtils.md5Hex(in);
            } catch (Exception e) {
                // stays "": the file can't be read, so the send fails
            }
            JSONObject result = json("filePath", path, "md5", md5, "options", args.optJSONObject("options"),
                    "sendResult", md5.isEmpty() ? 1 : 0, "subType", 5);
            toGame("client", packet(7, null, json("mid", newId(), "text", result.toString(),
                    "time", System.currentTimeMillis())));
        }
        // cancel_file: nothing is in flight, a send_file is answered at once
    }

    private JSONObject packet(int type, String ackId, JSONObject message) {
        return json("type", type, "user_id", userId, "ack_id", ackId,
                "version", String.valueOf(clientVersion), "message", message);
    }

    private void toGame(String from, JSONObject packet) {
        try {
            game.onMessage(from, "game", packet.toString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A binder as seen from another process: it has no local interface, so asInterface gives the
     * proxy and every call is parcelled; kill() makes it dead and tells those linked to its death.
     */
    static class RemoteBinder extends Binder {
        private final IBinder target;
        private final List<DeathRecipient> recipients = new CopyOnWriteArrayList<>();
        private volatile boolean dead;

        RemoteBinder(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (dead) {
                throw new DeadObjectException();
            }
            return target.transact(code, data, reply, flags);
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            recipients.add(recipient);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return recipients.remove(recipient);
        }

        @Override
        public boolean isBinderAlive() {
            return !dead;
        }

        @Override
        public boolean pingBinder() {
            return !dead;
        }

        void kill() {
            dead = true;
            for (DeathRecipient recipient : recipients) {
                recipient.binderDied();
            }
        }
    }
}
