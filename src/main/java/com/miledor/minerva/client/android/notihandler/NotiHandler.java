/*
 * Runs one background thread that takes tracking messages from its NotiMsgQueue and reports each
 * delivery to a track server over a TCP socket. Callers get the thread through getInstance, which
 * starts it on demand, and feed it through getMessageQueue().enQ. For a MSG_TYPE_ENABLE_NOTI_TRACK
 * message, msgId and the host:port track server come from the message map and the service and
 * device registration ids come from MinervaDataManager. All three go out as one JSON
 * NotiDeliveredReq. notifyDestroy makes deQ return null, which ends the loop.
 */
package com.miledor.minerva.client.android.notihandler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.miledor.minerva.client.android.data.MinervaDataManager;
import com.miledor.minerva.client.android.protocol.msg.custompush.NotiDeliveredReq;
import com.miledor.minerva.client.android.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Map;

public class NotiHandler extends Thread {
    private final static String TAG = "NotiHandler";

    private static NotiHandler instance;

    private NotiMsgQueue mMsgQueue = new NotiMsgQueue();
    private Charset mCharset = Charset.forName("UTF-8");
    private CharsetEncoder mEncoder = mCharset.newEncoder();
    private ObjectMapper mMapper = new ObjectMapper();

    /**
     * get singleton instance
     */
    public static NotiHandler getInstance() {
        Logger.debug(TAG, "getInstance enter");
        // A finished thread cannot be restarted, so a dead instance is replaced by a new one with
        // its own empty queue. Messages left in the old queue are not carried over.
        if (instance == null || !instance.isAlive()) instance = new NotiHandler();
        if (!instance.isAlive()) instance.start();
        return instance;
    }

    /**
     * constructor
     */
    private NotiHandler() {
        super("NotiHandler");
    }

    public void notifyDestroy() {
        mMsgQueue.notifyDestroy();
    }

    @Override
    public void run() {
        Logger.debug(TAG, "run enter");
        NotiMsgQueue.NotiMessage message = null;
        while ((message = mMsgQueue.deQ()) != null) {
            handleMsg(message);
        }
    }

    private void handleMsg(NotiMsgQueue.NotiMessage message) {
        Logger.debug(TAG, "handleMsg enter");
        // Messages of any other type are taken off the queue and dropped.
        if (message.mMsgType == NotiMsgQueue.MSG_TYPE_ENABLE_NOTI_TRACK) {
            Logger.debug(TAG, "handleIntent MSG_TYPE_ENABLE_NOTI_TRACK");
            sendNotificationDelivered((Map<String, Object>) message.mData);
        }
    }

    private void sendNotificationDelivered(Map<String, Object> pushData) {
        Logger.debug(TAG, "sendNotificationDelivered enter");
        String msgId = (String)pushData.get("msgId");
        String trackServer = (String)pushData.get("trackServer");

        // track server is given as "host:port"
        int splitIndex = trackServer.indexOf(":");
        String trackSocketDomain = trackServer.substring(0, splitIndex);
        int trackSocketPort = Integer.parseInt(trackServer.substring(splitIndex + 1));

        MinervaDataManager clientData = MinervaDataManager.getInstance();
        String serviceId = clientData.getServiceId();
        String devRegId = clientData.getDeviceRegId();

        NotiDeliveredReq deliveredReq = new NotiDeliveredReq();
        deliveredReq.mServiceId = serviceId;
        deliveredReq.mMsgId = msgId;
        deliveredReq.mDeviceRegId = devRegId;

        InetSocketAddress serverSockAddr = new InetSocketAddress(
                trackSocketDomain, trackSocketPort);
        // The blocking channel connects inside the try, so a refused or unresolvable server is
        // only printed and the loop moves on.
        try (SocketChannel client = SocketChannel.open(serverSockAddr)) {
            // send the delivery report as JSON
            String body = mMapper.writeValueAsString(deliveredReq);
            CharBuffer charBuffer = CharBuffer.wrap(body);
            while (charBuffer.hasRemaining()) {
                client.write(mEncoder.encode(charBuffer));
            }
        } catch (CharacterCodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NotiMsgQueue getMessageQueue() {
        return mMsgQueue;
    }
}
