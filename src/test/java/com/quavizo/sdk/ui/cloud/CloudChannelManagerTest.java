/*
 * Runs the cloud message channel client as a game uses it, against a ConnectionService that
 * Robolectric binds in place of the real service, and checks both the game's callbacks and the
 * packets the service receives. @Before resets the singletons by reflection. install() makes the
 * service resolvable and bindable, and CloudChannelManager.init2 or VeMessageChannelClient.init
 * then connects. Events turns every callback into a string, in arrival order, and most assertions
 * compare those strings or filter mcs.received by each packet's type field. Main-looper work runs
 * only when idle() is called, while stream traffic runs on other threads and is polled with
 * waitFor.
 */
package com.quavizo.sdk.ui.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.bytedance.vemsgchannel.api.IFileTransportResultListener;
import com.bytedance.vemsgchannel.api.IGeneralDataHandler;
import com.bytedance.vemsgchannel.api.IMessageHandler;
import com.bytedance.vemsgchannel.api.IRemoteStreamChannelListener;
import com.bytedance.vemsgchannel.api.VeBinaryMessage;
import com.bytedance.vemsgchannel.api.VeMessage;
import com.bytedance.vemsgchannel.api.VeMessageChannelClient;
import com.bytedance.vemsgchannel.channel.MessageChannelDelegate;
import com.bytedance.vemsgchannelservice.message.ConnectionService;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The cloud message channel as a game uses it, against the stand-in message channel service. */
@RunWith(RobolectricTestRunner.class)
public class CloudChannelManagerTest {

    private Application app;
    private Activity activity;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private final Events events = new Events();

    @Before
    public void reset() throws Exception {
        // The manager's singleton, its static connectionState and the client's static
        // sMsgChannelClient are all reset, so a connection left by an earlier test can't answer
        // this one.
        Field instance = CloudChannelManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CloudChannelManager.connectionState = 0;
        // The client's constructor isn't public, so a fresh instance is made reflectively and put
        // in the static field.
        Constructor<VeMessageChannelClient> fresh = VeMessageChannelClient.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        Field client = VeMessageChannelClient.class.getDeclaredField("sMsgChannelClient");
        client.setAccessible(true);
        client.set(null, fresh.newInstance());
        app = RuntimeEnvironment.getApplication();
        // A started activity is built because getInstance takes one.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void init2BindsTheServiceAndTheSnifferGivesInitSuccess() {
        // install() must come before init2; without it nothing resolves and init fails, as the
        // next test shows.
        ConnectionService mcs = install();
        CloudChannelManager.getInstance(activity).init2(events);
        idle();
        assertEquals("[init]", events.toString());
        assertTrue(CloudChannelManager.getInstance(activity).isCloudRuntime2());
        // State 1 follows a successful connect, and the service holds the app's package name as
        // the user id.
        assertEquals(1, CloudChannelManager.connectionState);
        assertEquals(app.getPackageName(), mcs.userId);
        // The first packet the service received is checked by its type field.
        assertEquals(4, mcs.received.get(0).optInt("type"));
    }

    @Test
    public void connectFailsWithoutTheServiceOrWithAWrongKey() {
        // No service is installed, so init2 reports onFailed with code 4, and isCloudRuntime2
        // stays false.
        CloudChannelManager.getInstance(activity).init2(events);
        idle();
        assertEquals("[failed 4]", events.toString());
        assertFalse(CloudChannelManager.getInstance(activity).isCloudRuntime2());

        ConnectionService mcs = install();
        Events other = new Events();
        // The key is the MD5 hex of a different package name, so the service refuses it with code
        // 5 and records no user id.
        VeMessageChannelClient.getInstance().init(activity, null, DigestUtils.md5Hex("another.app"), other);
        idle();
        assertEquals("[failed 5]", other.toString());
        assertNull(mcs.userId);
    }

    @Test
    public void sentMessagesAreAcked() {
        connect();
        // Each send with an ack wanted ends in onSendResult code 0 with that message's mid;
        // contains is used because the list also holds the init entry.
        VeMessage text = VeMessageChannelClient.getInstance().sendMessageToClient("hello", true);
        VeBinaryMessage binary = VeMessageChannelClient.getInstance().sendBinaryMessageToClient(new byte[] {1, 2}, true);
        idle();
        assertTrue(events.list.contains("send 0 " + text.mid));
        assertTrue(events.list.contains("send 0 " + binary.mid));
    }

    @Test
    public void receivedMessagesReachTheGameAndAreAcked() {
        Events handler = new Events();
        ConnectionService mcs = install();
        // A separate handler, so that only what comes back from the service lands in it.
        VeMessageChannelClient.getInstance().init(activity, null, key(), handler);
        idle();
        // The stand-in sends back what it gets; sent with an ack wanted, the echo wants one too.
        VeMessageChannelClient.getInstance().sendMessageToClient("ping", true);
        VeMessageChannelClient.getInstance().sendBinaryMessageToClient(new byte[] {7, 8, 9}, true);
        idle();
        assertTrue(handler.list.contains("message ping"));
        assertTrue(handler.list.contains("binary [7, 8, 9]"));
        // The service echoes each message, and the client acks every echo it receives; so the type
        // 1 and type 108 acks carry exactly the mids of the received text and binary messages.
        assertEquals("[" + handler.message.mid + "]", ackIds(mcs, 1));
        assertEquals("[" + handler.binary.mid + "]", ackIds(mcs, 108));

        // Through CloudChannelManager the message also lands in receivedMessages.
        CloudChannelManager manager = CloudChannelManager.getInstance(activity);
        // With the manager set up on the connected client, the next echo reaches its callback and
        // is kept in receivedMessages; the earlier ping and binary message aren't in it.
        manager.init2(events);
        idle();
        VeMessageChannelClient.getInstance().sendMessageToClient("pong", true);
        idle();
        assertTrue(events.list.contains("message pong"));
        assertEquals(1, manager.receivedMessages.size());
    }

    @Test
    public void generalDataAndFileResultsComeFromTheService() throws Exception {
        ConnectionService mcs = connect();
        // What get_extra returns comes from mcs.extra, as a JSON object with code 0.
        mcs.extra.put("room", "42");
        VeMessageChannelClient.getInstance().requestGeneralData("get_extra", events);
        idle();
        assertEquals("data 0 {\"room\":\"42\"}", last());

        File file = File.createTempFile("save", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), "saved game".getBytes(StandardCharsets.UTF_8));
        VeMessageChannelClient.getInstance().setFileTransportResultListener(events);
        // sendFile returns 0 once it accepts the request; the result arrives later as a callback
        // carrying the MD5 of the contents and the options, printed as {slot=1}.
        assertEquals(0, VeMessageChannelClient.getInstance().sendFile(file.getPath(), Collections.singletonMap("slot", "1")));
        idle();
        assertEquals("file 0 " + file.getPath() + " " + DigestUtils.md5Hex("saved game") + " {slot=1}", last());
        // A missing file is still accepted with 0; the callback then reports result 1, no MD5 and
        // an empty options map in place of the null passed.
        assertEquals(0, VeMessageChannelClient.getInstance().sendFile("/no/such/file", null));
        idle();
        assertEquals("file 1 /no/such/file  {}", last());
        // Cancelling sends a cancel_file packet at once, with no idle needed, and its text is JSON
        // holding filePath.
        assertEquals(0, VeMessageChannelClient.getInstance().cancelSendFile(file.getPath()));
        JSONObject cancel = mcs.received.get(mcs.received.size() - 1).getJSONObject("message");
        assertEquals("cancel_file", cancel.getString("cmd"));
        assertEquals(file.getPath(), new JSONObject(cancel.getString("text")).getString("filePath"));
    }

    @Test
    public void noAckInTimeGivesTimeout() {
        ConnectionService mcs = connect();
        // The service stops acking, so only the client's timer can end the send.
        mcs.acking = false;
        VeMessage text = VeMessageChannelClient.getInstance().sendMessageToClient("lost", true, 5000);
        idle();
        // The 5000 ms timeout is a delayed task, which idle() alone doesn't run; idleFor moves the
        // clock 5 seconds, and the result is code 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("send 2 " + text.mid, last());
    }

    @Test
    public void clientsOlderThan20231024GetNoBinaryMessages() {
        ConnectionService mcs = install();
        // One below the version in the test's name: a binary send fails with code 3, and no type 8
        // packet reaches the service.
        mcs.clientVersion = 20231023;
        CloudChannelManager.getInstance(activity).init2(events);
        idle();
        VeMessageChannelClient.getInstance().sendBinaryMessageToClient(new byte[] {1}, true);
        idle();
        assertEquals("failed 3", last());
        assertEquals(0, count(mcs, 8));
    }

    @Test
    public void deadBinderDisconnectsRebindsAndSendsWhatWasPending() {
        ConnectionService mcs = install();
        VeMessageChannelClient.getInstance().init(activity, null, key(), events);
        idle();
        // Sent without an ack, before the link dies.
        VeMessageChannelClient.getInstance().sendMessageToClient("before", false);
        idle();
        // Kills the binder; the client learns of it only on the main looper.
        mcs.drop();
        // The death is handled on the main thread; a send before that fails and waits.
        VeMessage text = VeMessageChannelClient.getInstance().sendMessageToClient("after", true);
        assertEquals("failed 3", last());
        idle();
        assertEquals(app.getPackageName(), mcs.userId);
        List<String> after = events.list.subList(events.list.indexOf("failed 3"), events.list.size());
        assertEquals("[failed 3, state 2, state 1, send 0 " + text.mid + ", message after]", after.toString());
        // What went out before the drop isn't sent again.
        assertEquals(1, count(mcs, 3));
    }

    @Test
    public void releaseStopsTheChannelUntilTheServiceStartsAgain() {
        ConnectionService mcs = connect();
        // The service releases the channel: state becomes 3, the user id is cleared, and sends
        // fail with code 3 straight away.
        mcs.releaseChannel();
        idle();
        assertEquals(3, CloudChannelManager.connectionState);
        assertNull(mcs.userId);
        VeMessageChannelClient.getInstance().sendMessageToClient("now", true);
        assertEquals("failed 3", last());
        // A request asked while released waits and is answered once the service is back.
        mcs.extra.put("room", "42");
        // While released, the request is answered at once with code 2, and answered again with the
        // data once the service restarts and init succeeds.
        VeMessageChannelClient.getInstance().requestGeneralData("get_extra", events);

        mcs.restart();
        idle();
        assertEquals(1, CloudChannelManager.connectionState);
        List<String> after = events.list.subList(events.list.indexOf("failed 3"), events.list.size());
        assertEquals("[failed 3, data 2 no connections !, init, data 0 {\"room\":\"42\"}]", after.toString());

        // destroy drops the user id and unbinds every service connection.
        VeMessageChannelClient.getInstance().destroy();
        assertNull(mcs.userId);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    @Config(shadows = SharedFileDescriptor.class)
    public void dataStreamsCarryBytesInOrderThenEof() throws Exception {
        ConnectionService mcs = install();
        // The delegate is driven directly, with user "player" and this app's key, to reach the
        // stream API.
        MessageChannelDelegate delegate = new MessageChannelDelegate(activity, "player", key());
        delegate.setMessageHandler(events);
        delegate.connect();
        idle();

        // Returns the id the service keys the stream by; mcs.streams collects each stream's bytes
        // under that id.
        String out = delegate.createDataStream(8);
        for (String chunk : new String[] {"one", "two", "three"}) {
            delegate.sendStreamData(out, chunk.getBytes(StandardCharsets.UTF_8), 0, chunk.length());
        }
        // Stream bytes move on other threads, not the main looper, so the test polls instead of
        // idling.
        waitFor(() -> mcs.streams.get(out).toString().equals("onetwothree"));
        // Released once all went out, with the sender idle: EOF still follows.
        delegate.releaseDataStream(out);
        waitFor(() -> mcs.streamEnds.containsKey(out));
        assertEquals("EOF", mcs.streamEnds.get(out));

        // A stream opened from the service side: each write arrives as its own onReceiveStream,
        // and closing it ends in onClosed.
        String in = mcs.openStream(8);
        Events peer = new Events();
        delegate.subscribeStream(in, peer);
        for (String chunk : new String[] {"four", "five"}) {
            mcs.writeStream(in, chunk.getBytes(StandardCharsets.UTF_8));
        }
        mcs.closeStream(in);
        waitFor(() -> peer.list.contains("closed"));
        assertEquals("[stream four, stream five, closed]", peer.toString());

        // Dropped by destroy while the reader waits for more: the reader ends, with no chunk twice.
        String dropped = delegate.createDataStream(8);
        delegate.sendStreamData(dropped, "six".getBytes(StandardCharsets.UTF_8), 0, 3);
        waitFor(() -> mcs.streams.get(dropped).toString().equals("six"));
        // destroy ends the stream while its reader still waits for more; the service sees "six"
        // exactly once before the end.
        delegate.destroy();
        waitFor(() -> mcs.streamEnds.containsKey(dropped));
        assertEquals("six", mcs.streams.get(dropped).toString());
    }

    /**
     * Registers a ResolveInfo for ConnectionService.ACTION so the client's lookup finds the
     * service, then maps the explicit bind intent to the binder from the service's onBind;
     * setupService runs onCreate first.
     */
    private ConnectionService install() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.bytedance.vemsgchannelservice";
        info.serviceInfo.name = ConnectionService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ConnectionService.ACTION), info);
        ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        Intent bind = new Intent(ConnectionService.ACTION).setComponent(component);
        ConnectionService service = Robolectric.setupService(ConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
        return service;
    }

    /**
     * Connects through init2 and asserts init right away, so a failed connect shows here rather
     * than later in the test.
     */
    private ConnectionService connect() {
        ConnectionService service = install();
        CloudChannelManager.getInstance(activity).init2(events);
        idle();
        assertEquals("[init]", events.toString());
        return service;
    }

    /**
     * The MD5 hex of this app's package name, the key the service accepts for it; another
     * package's hash gives failed 5.
     */
    private String key() {
        return DigestUtils.md5Hex(app.getPackageName());
    }

    /**
     * Collects the ack_id of every received packet of one type, in arrival order; optString gives
     * an empty string when a packet has no ack_id.
     */
    private static String ackIds(ConnectionService mcs, int type) {
        List<String> ids = new ArrayList<>();
        for (JSONObject packet : mcs.received) {
            if (packet.optInt("type") == type) {
                ids.add(packet.optString("ack_id"));
            }
        }
        return ids.toString();
    }

    private static int count(ConnectionService mcs, int type) {
        int n = 0;
        for (JSONObject packet : mcs.received) {
            if (packet.optInt("type") == type) {
                n++;
            }
        }
        return n;
    }

    /**
     * The latest recorded event; it throws on an empty list.
     */
    private String last() {
        return events.list.get(events.list.size() - 1);
    }

    /**
     * Runs only the tasks already due on the main looper; delayed ones need idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms for up to 10 seconds; the final assert checks again, so a success right at
     * the deadline still passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * dup(2) and a descriptor sent through a binder give a second descriptor on the same file, which
     * a shared memory file needs; Robolectric's dup copies the file, and a descriptor read from a
     * parcel works only once the sender's is closed. Here both open the same file again.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class SharedFileDescriptor extends ShadowParcelFileDescriptor {
        @RealObject
        private ParcelFileDescriptor real;

        /**
         * Reads the descriptor's int "fd" field and opens /proc/self/fd/N read-write, which gives
         * a new descriptor on the same file, not a copy of it.
         */
        @Implementation
        protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
            int number = ReflectionHelpers.getField(fd, "fd");
            return ParcelFileDescriptor.open(new File("/proc/self/fd/" + number), ParcelFileDescriptor.MODE_READ_WRITE);
        }

        @Override
        @Implementation
        protected void writeToParcel(Parcel out, int flags) {
            // The return-value flag marks a descriptor already made by dup here, so the base
            // shadow writes it as is.
            if ((flags & Parcelable.PARCELABLE_WRITE_RETURN_VALUE) != 0) {
                super.writeToParcel(out, flags); // the copy's file is handed over as it closes
                return;
            }
            try {
                // Any other write sends a fresh dup in place of the real descriptor, written with
                // the return-value flag, so the sender's own descriptor stays open.
                dup(real.getFileDescriptor()).writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } catch (IOException e) {
                // writeToParcel can't throw a checked exception, so the IOException is wrapped.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Records what the channel reports, in order. */
    static class Events implements CloudChannelManager.ChannelCallback, IMessageHandler, IGeneralDataHandler,
            IFileTransportResultListener, IRemoteStreamChannelListener {
        /**
         * Callbacks arrive from binder and stream threads while waitFor reads the list, so a
         * copy-on-write list is used.
         */
        final List<String> list = new CopyOnWriteArrayList<>();
        /**
         * The last received text and binary messages, kept so their mids can be matched to the
         * service's acks.
         */
        VeMessage message;
        VeBinaryMessage binary;

        @Override public void onInitSuccess() { list.add("init"); }
        /**
         * Only the code is recorded, so the strings compared stay short and fixed.
         */
        @Override public void onFailed(int code, String msg) { list.add("failed " + code); }
        @Override public void onConnectionStateChanged(int state) { list.add("state " + state); }
        @Override public void onSendResult(int code, String mid) { list.add("send " + code + " " + mid); }
        @Override public void onReceivedMessage(String from, VeMessage msg) {
            message = msg;
            list.add("message " + msg.text);
        }
        @Override public void onReceivedBinaryMessage(String from, VeBinaryMessage msg) {
            binary = msg;
            list.add("binary " + Arrays.toString(msg.text));
        }
        @Override public void onGeneralDataBack(int code, String data) { list.add("data " + code + " " + data); }
        @Override public void onSendFileResult(int result, String path, String md5, Map<String, String> options) {
            list.add("file " + result + " " + path + " " + md5 + " " + options);
        }
        @Override public void onReceiveFileResult(int result, String path, String md5, Map<String, String> options) {
            // Only the path is recorded for received files.
            list.add("received file " + path);
        }
        @Override public void onReceiveStream(String from, byte[] buf) {
            list.add("stream " + new String(buf, StandardCharsets.UTF_8));
        }
        @Override public void onClosed() { list.add("closed"); }
        /**
         * Lets assertEquals compare the whole sequence at once in the "[a, b]" form.
         */
        @Override public String toString() { return list.toString(); }
    }
}
