/*
 * Exercises MinervaManager end to end against the inherited PushServer. It covers registration and
 * unregistration with their results and stored state, device tokens, downstream, peer-to-peer and
 * upstream messages, duplicate and split frames, encryption, messages kept while no listener is
 * set, keep-alive resets and notification tracking. Callbacks land in CopyOnWriteArrayLists
 * because they arrive on other threads while the test thread polls them through waitFor. Most
 * tests begin with register(), which returns once the channel is connected and ready.
 */
package com.miledor.minerva.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.miledor.minerva.client.android.data.MinervaDataManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.miledor.minerva.client.android.channel.PushTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class MinervaManagerTest extends PushTestBase {
    private static final String SERVICE = "svc-1";

    private final MinervaManager mm = MinervaManager.getInstance();
    /** {resultCode, resultMsg, deviceRegId, on the main thread} as the listener gets them. */
    private final List<Object[]> registered = new CopyOnWriteArrayList<>();
    /**
     * {resultCode, resultMsg} of each unregister result, in arrival order.
     */
    private final List<Object[]> unregistered = new CopyOnWriteArrayList<>();
    private final Recorder recorder = new Recorder();

    /**
     * Stores whether the callback ran on the main looper, so a test can check the thread the
     * result was delivered on.
     */
    private final DeviceRegisterResultListener registerListener = new DeviceRegisterResultListener() {
        @Override
        public void onRegisterResult(int resultCode, String resultMsg, String deviceRegId) {
            registered.add(new Object[]{resultCode, resultMsg, deviceRegId, Looper.myLooper() == Looper.getMainLooper()});
        }

        @Override
        public void onUnregisterResult(int resultCode, String resultMsg) {
            unregistered.add(new Object[]{resultCode, resultMsg});
        }
    };

    /** Messages and send results as the MessageListener gets them. */
    static class Recorder implements MessageListener {
        /**
         * Every batch is appended, so msgs counts single messages across calls.
         */
        final List<JSONObject> msgs = new CopyOnWriteArrayList<>();
        final List<Object[]> results = new CopyOnWriteArrayList<>();

        @Override
        public void onMsgReceived(ArrayList<JSONObject> msg) {
            msgs.addAll(msg);
        }

        @Override
        public void onSendP2PMsgResult(int resultCode, String resultMsg, String msgId) {
            // Tags each result with its kind, so P2P and upstream results can share one list.
            results.add(new Object[]{"p2p", resultCode, msgId});
        }

        @Override
        public void onSendUpstreamMsgResult(int resultCode, String resultMsg, String msgId) {
            results.add(new Object[]{"upstream", resultCode, msgId});
        }
    }

    /**
     * Takes the count before registering so this call's result is picked by index even after
     * earlier calls in the same test. It then waits until the server sees the device connected and
     * channelReady holds.
     */
    private String register() {
        int before = registered.size();
        mm.setRegisterResultListener(registerListener);
        mm.registerDevice("127.0.0.1", SERVICE, "kim");
        waitFor(() -> registered.size() > before);
        String regId = (String) registered.get(before)[2];
        waitFor(() -> server.isConnected(regId) && channelReady());
        return regId;
    }

    private static String stored(String name) throws Exception {
        // Reads a file from the app's files directory as UTF-8 text, to check what the library
        // persisted.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()), "UTF-8");
    }

    private static ArrayList<String> ids(String... ids) {
        // Builds a mutable ArrayList of target ids for sendP2PMsg.
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list, ids);
        return list;
    }

    @Test
    public void registerReportsOnMainThreadStoresRegistrationAndOpensChannel() throws Exception {
        String regId = register();

        // Code 1 with RESULT_OK_MSG means success; element 3 shows the listener ran on the main
        // looper.
        assertEquals(1, registered.get(0)[0]);
        assertEquals(Result.RESULT_OK_MSG, registered.get(0)[1]);
        assertEquals(true, registered.get(0)[3]);
        MinervaDataManager data = MinervaDataManager.getInstance();
        assertEquals("127.0.0.1:" + MinervaManager.MINERVA_GATE_DEVICE_PORT, data.getGateServerUrl());
        assertEquals("127.0.0.1:" + PushServer.CHANNEL_PORT, data.getChannelUrl());
        assertEquals(SERVICE, data.getServiceId());
        assertEquals(regId, data.getDeviceRegId());
        assertTrue(stored("kr.or.ralvifen.dat").contains(regId));
    }

    @Test
    public void registeringAgainAnswersAlreadyRegisteredWithTheSameId() {
        String regId = register();
        // Registering again to the same service answers -122 but hands back the first regId, which
        // stays stored.
        register();

        assertEquals(-122, registered.get(1)[0]);
        assertEquals(regId, registered.get(1)[2]);
        assertEquals(regId, MinervaDataManager.getInstance().getDeviceRegId());
    }

    @Test
    public void registeringToASecondServiceSetsUpTheChannelForIt() {
        register();
        // registerListener is still set from the first register(), so this result becomes entry 1;
        // the new registration replaces the stored regId and service id.
        mm.registerDevice("127.0.0.1", "svc-2", "kim");

        waitFor(() -> registered.size() == 2);
        String regId = (String) registered.get(1)[2];
        waitFor(() -> server.isConnected(regId) && channelReady());
        assertEquals(regId, MinervaDataManager.getInstance().getDeviceRegId());
        assertEquals("svc-2", MinervaDataManager.getInstance().getServiceId());
    }

    @Test
    public void gateAnswersSplitOverTwoReadsAreReadWhole() {
        // The server writes each answer in two parts, so the client must join partial reads before
        // parsing; register and unregister still both give code 1.
        server.splitFrames = true;
        register();
        assertEquals(1, registered.get(0)[0]);

        mm.unregisterDevice(SERVICE);
        waitFor(() -> !unregistered.isEmpty());
        assertEquals(1, unregistered.get(0)[0]);
    }

    @Test
    public void unregisterReportsAndReleasesStoredRegistration() {
        String regId = register();
        // On success the server has dropped the device, the MinervaHandler thread ends, the
        // connection closes and the stored regId becomes null.
        mm.unregisterDevice(SERVICE);

        waitFor(() -> !unregistered.isEmpty());
        assertEquals(1, unregistered.get(0)[0]);
        assertFalse(server.devices.containsKey(regId));
        waitFor(() -> !threadAlive("MinervaHandler") && !server.isConnected(regId));
        assertNull(MinervaDataManager.getInstance().getDeviceRegId());
    }

    @Test
    public void unregisterOfUnknownDeviceAnswersNotRegisteredAndStillReleases() {
        register();
        // An unknown service answers -121, yet the local registration is released just as after a
        // success.
        mm.unregisterDevice("other-service");

        waitFor(() -> !unregistered.isEmpty());
        assertEquals(-121, unregistered.get(0)[0]);
        waitFor(() -> !threadAlive("MinervaHandler"));
        assertNull(MinervaDataManager.getInstance().getDeviceRegId());
    }

    @Test
    public void channelSetupOfDeviceUnknownToServerReleasesStoredRegistration() throws Exception {
        register();
        // A fresh server knows no devices, so when the client sets its channel up again the regId
        // is unknown and the client drops its stored registration.
        server.stop();
        server = new PushServer("127.0.0.1");
        server.start();

        waitFor(() -> !threadAlive("MinervaHandler"));
        assertNull(MinervaDataManager.getInstance().getDeviceRegId());
    }

    @Test
    public void tokenGoesWithRegistrationAndOnlyAChangedOneIsSentAfter() {
        // A token set before registration travels with it, so the server has it without a separate
        // update.
        mm.setDeviceToken("token-a");
        String regId = register();
        PushServer.Device device = server.devices.get(regId);
        assertEquals("token-a", device.token);

        // Repeating the current token sends nothing, so only token-b counts and tokenUpdates ends
        // at 1.
        mm.setDeviceToken("token-a");
        mm.setDeviceToken("token-b");
        waitFor(() -> "token-b".equals(device.token));
        assertEquals(1, device.tokenUpdates);
    }

    @Test
    public void nullTokenAfterRegistrationIsSentAsAChange() {
        mm.setDeviceToken("token-a");
        String regId = register();
        PushServer.Device device = server.devices.get(regId);

        // Going from a token to null is also a change, so one update is sent and the server stores
        // null.
        mm.setDeviceToken(null);
        waitFor(() -> device.tokenUpdates == 1);
        assertNull(device.token);
    }

    @Test
    public void isDeviceAppRegisterMatchesBothStoredIds() {
        // Before registration nothing matches, not even a null id; afterwards both the service and
        // the regId must match.
        assertFalse(mm.isDeviceAppRegister(SERVICE, null));
        String regId = register();

        assertTrue(mm.isDeviceAppRegister(SERVICE, regId));
        assertFalse(mm.isDeviceAppRegister("other-service", regId));
        assertFalse(mm.isDeviceAppRegister(SERVICE, "other-id"));
    }

    @Test
    public void downstreamMessageReachesListenerAndRepeatedIdIsAcknowledgedAsDuplicate() throws Exception {
        mm.setMsgListener(recorder);
        String regId = register();

        // push arguments: target regId, message id, data, notification title and body, and whether
        // to encrypt.
        server.push(regId, "m1", "hello", "title", "body", false);
        waitFor(() -> recorder.msgs.size() == 1 && server.delivered.contains("m1"));
        JSONObject msg = recorder.msgs.get(0);
        assertEquals(MinervaManager.MSG_TYPE_DOWNSTREAM, msg.getInt(MinervaManager.FIELD_MSG_TYPE));
        // Downstream messages carry "server" as their sender.
        assertEquals("server", msg.getString(MinervaManager.FIELD_MSG_SENDER));
        assertEquals("hello", msg.getString(MinervaManager.FIELD_MSG_DATA));
        assertEquals("title", msg.getString(MinervaManager.FIELD_MSG_NOTI_TITLE));
        assertEquals("body", msg.getString(MinervaManager.FIELD_MSG_NOTI_BODY));

        // The same id m1 again is acknowledged as a duplicate and not handed to the listener, so
        // msgs stays at 1.
        server.push(regId, "m1", "hello", "title", "body", false);
        waitFor(() -> server.duplicates.contains("m1"));
        assertEquals(1, recorder.msgs.size());
    }

    @Test
    public void messageSplitOverTwoReadsIsHandedOnOnce() throws Exception {
        server.keepAliveMinutes = 0; // no keep-alive answer comes between the two pushes
        mm.setMsgListener(recorder);
        String regId = register();
        server.push(regId, "m1", "first", null, null, false);
        waitFor(() -> server.delivered.contains("m1"));

        // Only the second push is split, so one message takes the whole-frame path and the other
        // the joined one; two messages and no duplicate acknowledgement show each was handed on
        // once.
        server.splitFrames = true;
        server.push(regId, "m2", "second", null, null, false);
        waitFor(() -> server.delivered.contains("m2"));
        assertEquals(2, recorder.msgs.size());
        assertTrue(server.duplicates.isEmpty());
    }

    @Test
    public void encryptedMessageArrivesDecrypted() throws Exception {
        mm.setMsgListener(recorder);
        String regId = register();

        // The last argument asks for encryption; the listener gets plain text with
        // FIELD_ENCRYPTED_MSG set to 1.
        server.push(regId, "m2", "secret text", null, null, true);
        waitFor(() -> recorder.msgs.size() == 1);
        assertEquals("secret text", recorder.msgs.get(0).getString(MinervaManager.FIELD_MSG_DATA));
        assertEquals(1, recorder.msgs.get(0).getInt(MinervaManager.FIELD_ENCRYPTED_MSG));
    }

    @Test
    public void messagesWithoutListenerAreKeptAndHandedOverWhenOneIsSet() throws Exception {
        // With no listener, a delivered message is written to unhandled_msg.dat, and setting a
        // listener later hands the kept message over.
        mm.clearMsgListener();
        String regId = register();

        server.push(regId, "m3", "kept", null, null, false);
        waitFor(() -> server.delivered.contains("m3"));
        assertTrue(stored("unhandled_msg.dat").contains("kept"));

        mm.setMsgListener(recorder);
        waitFor(() -> recorder.msgs.size() == 1);
        assertEquals("kept", recorder.msgs.get(0).getString(MinervaManager.FIELD_MSG_DATA));
    }

    @Test
    public void upstreamMessageReachesServerAndItsResultTheListener() {
        mm.setMsgListener(recorder);
        String regId = register();

        // The returned msgId comes back in the result; the server records the data, the target as
        // sRId and the sender's regId as dRId.
        String msgId = mm.sendUpstreamMsg("up data", "app-server-1");
        waitFor(() -> recorder.results.size() == 1);
        assertEquals("upstream", recorder.results.get(0)[0]);
        assertEquals(1, recorder.results.get(0)[1]);
        assertEquals(msgId, recorder.results.get(0)[2]);
        Map<String, Object> up = server.upstream.get(0);
        assertEquals("up data", up.get("data"));
        assertEquals("app-server-1", up.get("sRId"));
        assertEquals(regId, up.get("dRId"));
    }

    @Test
    public void sendingBeforeRegistrationAnswersNull() {
        // With no stored registration, both send methods return null instead of an id.
        assertNull(mm.sendUpstreamMsg("data", "app-server-1"));
        assertNull(mm.sendP2PMsg("data", ids("somebody")));
    }

    @Test
    public void p2pMessageIsDeliveredToConnectedTarget() throws Exception {
        mm.setMsgListener(recorder);
        String regId = register();

        // Sending to its own regId makes this device both sender and receiver: it gets the result
        // and the message, whose sender is its regId and whose type is MSG_TYPE_P2P.
        String msgId = mm.sendP2PMsg("to myself", ids(regId), true, "title", "body");
        waitFor(() -> recorder.msgs.size() == 1 && recorder.results.size() == 1 && server.delivered.contains(msgId));
        assertEquals("p2p", recorder.results.get(0)[0]);
        assertEquals(msgId, recorder.results.get(0)[2]);
        JSONObject msg = recorder.msgs.get(0);
        assertEquals(MinervaManager.MSG_TYPE_P2P, msg.getInt(MinervaManager.FIELD_MSG_TYPE));
        assertEquals(regId, msg.getString(MinervaManager.FIELD_MSG_SENDER));
        assertEquals("to myself", msg.getString(MinervaManager.FIELD_MSG_DATA));
        assertEquals("title", msg.getString(MinervaManager.FIELD_MSG_NOTI_TITLE));
    }

    @Test
    public void p2pMessageToOfflineTargetIsKeptOnlyWhenQueueingIsAsked() {
        // A device the server knows but that never connects, so it is offline.
        PushServer.Device offline = new PushServer.Device();
        offline.serviceId = SERVICE;
        offline.macAddress = "other-device";
        server.devices.put("offline-1", offline);
        mm.setMsgListener(recorder);
        register();

        // The two-argument form queues for an offline target while passing false drops the
        // message, so only the first is queued, though both report a result.
        String kept = mm.sendP2PMsg("kept", ids("offline-1"));
        mm.sendP2PMsg("dropped", ids("offline-1"), false, null, null);
        waitFor(() -> recorder.results.size() == 2);
        assertEquals(1, server.queued.get("offline-1").size());
        assertEquals(kept, server.queued.get("offline-1").get(0).getMsgId());
    }

    @Test
    public void unansweredKeepAliveResetsChannel() {
        // The server ignores keep-alives; once the first goes unanswered, the client sets the
        // channel up again and channelSetups goes from 1 to 2.
        server.answerKeepAlive = false;
        String regId = register();
        PushServer.Device device = server.devices.get(regId);

        waitFor(() -> device.keepAlives == 1);
        assertEquals(1, device.channelSetups);
        waitFor(() -> device.channelSetups == 2);
    }

    @Test
    public void notificationTrackingReportsDeliveryToTrackServer() {
        String regId = register();
        Map<String, String> noti = new HashMap<>();
        noti.put("msgId", "m9");
        noti.put("trackServer", "127.0.0.1:" + PushServer.TRACK_PORT);

        // Sends a delivery report for the given msgId to the given track server, with this
        // device's regId and service id.
        mm.enableNotificationTracking(noti);
        waitFor(() -> server.tracked.size() == 1);
        Map<String, Object> report = server.tracked.get(0);
        assertEquals(581, report.get("cId"));
        assertEquals("m9", report.get("mId"));
        assertEquals(regId, report.get("dId"));
        assertEquals(SERVICE, report.get("sId"));
    }

    @Test
    public void deviceTypeIsStored() throws Exception {
        mm.setDeviceType(3);
        // The type is persisted as the JSON field device_type in the same file as the
        // registration.
        assertTrue(stored("kr.or.ralvifen.dat").contains("\"device_type\":3"));
    }
}
