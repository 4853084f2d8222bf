/*
 * A single background thread takes register, unregister and token-update requests from its
 * ReqMsgQueue and carries out each one as a blocking exchange with the gate server. Each exchange
 * first checks reachability with a short connect to a port derived from the clock. It then opens a
 * SocketChannel to host:port, writes the request JSON followed by "&#|", reads until that
 * terminator, and parses the JSON before it. A successful registration is saved in
 * MinervaDataManager and reported to the main handler with MSG_TYPE_INIT, while an unregister
 * reply triggers MSG_TYPE_UNREGISTERED. Register and unregister results are posted to the static
 * listener on the application's main looper.
 */
package com.miledor.minerva.client.android.reqhandler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miledor.minerva.client.android.DeviceRegisterResultListener;
import com.miledor.minerva.client.android.MinervaManager;
import com.miledor.minerva.client.android.Result;
import com.miledor.minerva.client.android.data.MinervaDataManager;
import com.miledor.minerva.client.android.mainhandler.MinervaHandler;
import com.miledor.minerva.client.android.mainhandler.MinervaMsgQueue;
import com.miledor.minerva.client.android.protocol.cs.device.register.DeviceRegReq;
import com.miledor.minerva.client.android.protocol.cs.device.register.DeviceRegRes;
import com.miledor.minerva.client.android.protocol.cs.device.unregister.DeviceUnregReq;
import com.miledor.minerva.client.android.protocol.cs.device.unregister.DeviceUnregRes;
import com.miledor.minerva.client.android.protocol.cs.device.update.token.DeviceTokenUpdateReq;
import com.miledor.minerva.client.android.protocol.cs.device.update.token.DeviceTokenUpdateRes;
import com.miledor.minerva.client.android.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class ReqHandler extends Thread {

    private static final String TAG = "ReqHandler";
    /**
     * Replaced by getInstance once the thread has ended, because a finished Thread cannot be
     * started again.
     */
    private static ReqHandler instance;
    /**
     * Belongs to this thread instance; a replacement instance gets a new, empty queue, so messages
     * left in an ended thread's queue are never handled.
     */
    private ReqMsgQueue mMsgQueue = new ReqMsgQueue();
    private Charset mCharset = Charset.forName("UTF-8");
    /**
     * Used only from handleMsg on this thread. encode(CharBuffer) converts everything remaining
     * and throws CharacterCodingException on unmappable input.
     */
    private CharsetEncoder mEncoder = mCharset.newEncoder();
    /**
     * Static, so it outlives thread restarts; it is read on this thread and again inside the
     * Runnables posted to the main looper.
     */
    private static DeviceRegisterResultListener registerResultListener;

    /**
     * Creates a new thread when none exists or the previous one has ended (for example after
     * notifyDestroy), then starts it.
     */
    public static ReqHandler getInstance() {
        Logger.debug(TAG, "getInstance enter");
        if (instance == null || !instance.isAlive()) {
            instance = new ReqHandler();
        }
        // Only a newly created instance reaches this state; a live instance skips the start.
        if (!instance.isAlive()) {
            instance.start();
        }
        return instance;
    }

    private ReqHandler() {
        super(TAG);
    }

    /**
     * After this call the queue returns null to run even with messages pending, so run exits and
     * queued requests are dropped.
     */
    public void notifyDestroy() {
        mMsgQueue.notifyDestroy();
    }

    @Override
    public void run() {
        Logger.debug(TAG, "run enter");

        while (true) {
            ReqMsgQueue.ReqMessage msg = mMsgQueue.getMessage();
            if (msg == null) {
                // queue destroyed
                break;
            }

            handleMsg(msg);
        }
    }

    /**
     * Message types other than the three request types are ignored.
     */
    private void handleMsg(ReqMsgQueue.ReqMessage msg) {
        Logger.debug(TAG, "handleMsg enter");

        switch (msg.mMsgType) {
        case ReqMsgQueue.MSG_TYPE_REGISTER:
            Logger.debug(TAG, "handleIntent MSG_TYPE_REGISTER");
            registerDevice(msg.mData);
            break;
        case ReqMsgQueue.MSG_TYPE_UNREGISTER:
            Logger.debug(TAG, "handleIntent MSG_TYPE_UNREGISTER");
            unregisterDevice(msg.mData);
            break;
        case ReqMsgQueue.MSG_TYPE_UPDATE_DEVICE_TOKEN:
            Logger.debug(TAG, "handleIntent MSG_TYPE_UPDATE_DEVICE_TOKEN");
            updateDeviceToken(msg.mData);
            break;
        default:
            break;
        }
    }

    /**
     * data must be an Object[] whose first element is a DeviceRegReq. The push server URL must be
     * "host:port"; for "gw:7000" index is 2, the host is "gw" and the port is 7000. A URL without
     * ':' throws here, outside the try block, so the exception leaves run and ends the thread.
     */
    private void registerDevice(Object data) {
        Logger.debug(TAG, "registerDevice enter");

        Object[] params = (Object[])data;
        final DeviceRegReq req = (DeviceRegReq)params[0];
        String serviceId = req.getServiceId();
        String gateUrl = req.getPushServerUrl();
        int index = gateUrl.indexOf(":");
        String gateServer = gateUrl.substring(0, index);
        int gatePort = Integer.parseInt(gateUrl.substring(index + 1));

        int rc = Result.RESULT_UNKNOWN_ERROR;
        String rm;
        String deviceRegId = null;
        DeviceRegRes res = null;
        // The reachability check uses the host from the request, because no gate URL has been
        // stored yet at registration time.
        boolean isConnectable = isConnectable(gateServer);
        if (!isConnectable) {
            rc = Result.RESULT_NETWORK_IS_NOT_AVAILABLE;
        } else {
            InetSocketAddress inetSocketAddress = new InetSocketAddress(gateServer, gatePort);

            // try-with-resources closes the channel on every path; the explicit close further down
            // has no effect on a channel that is already closed.
            try (SocketChannel socketChannel = SocketChannel.open(inetSocketAddress)) {

                // The server is expected to end its reply with the same "&#|" marker, which
                // readReply and the backward search below rely on.
                String out = req.toJsonString() + "&#|";
                CharBuffer cb = CharBuffer.wrap(out);
                // encode consumes the whole CharBuffer, so this loop runs once.
                while (cb.hasRemaining()) {
                    ByteBuffer bb = mEncoder.encode(cb);
                    socketChannel.write(bb);
                }

                String resJsonStr = null;
                // The reply is read up to its terminator or until the server closes. Without a
                // terminator, resJsonStr stays null and rc becomes -1.
                ByteBuffer buf = readReply(socketChannel);
                // readReply returns the buffer in write mode, so position is the number of bytes
                // received; flip makes them readable.
                if (buf.position() > 0) {
                    buf.flip();
                    int capacity = buf.remaining();
                    if (capacity > 0) {
                        byte[] bytes = new byte[capacity];
                        buf.get(bytes);
                        // The copy into bytes moved the position to the end, and rewind puts it
                        // back so the JSON can be read from index 0.
                        buf.rewind();

                        // search backwards for the "&#|" terminator
                        int endIdx = -1;
                        // Finds the last "&#|". For a 10-byte reply {"a":1}&#| the '|' is at 9,
                        // '#' at 8 and '&' at 7, so endIdx is 7 and the 7 bytes of {"a":1} are
                        // decoded.
                        for (int i = capacity - 1; i >= 0; i--) {
                            if (bytes[i] == '|') {
                                if (i >= 2 && bytes[i - 1] == '#') {
                                    if (bytes[i - 2] == '&') {
                                        endIdx = i - 2;
                                        break;
                                    }
                                }
                            }
                        }
                        // A reply that is only the terminator (endIdx 0) or has none (endIdx -1)
                        // leaves resJsonStr null.
                        if (endIdx > 0) {
                            byte[] jsonBytes = new byte[endIdx];
                            buf.get(jsonBytes, 0, jsonBytes.length);
                            resJsonStr = new String(jsonBytes, mCharset);
                            Logger.debug(TAG, resJsonStr);
                        }
                    }
                }

                if (resJsonStr == null) {
                    rc = Result.RESULT_UNKNOWN_ERROR;
                } else {
                    res = new DeviceRegRes(resJsonStr, true);
                    rc = res.getResultCode();
                    deviceRegId = res.getDeviceRegId();
                }

                if (socketChannel != null) {
                    socketChannel.close();
                }
            } catch (CharacterCodingException e) {
                //TODO: add handling
                e.printStackTrace();
                // After any exception the listener is still called, with the rc reached so far.
            } catch (IOException e) {
                //TODO: add handling
                e.printStackTrace();
            } catch (Exception e) {
                //TODO: add handling
                e.printStackTrace();
            }
        }
        // Computed on every path, including network failure and exceptions, so the listener always
        // receives a message for the rc.
        rm = Result.getResultMessage(rc);

        // Final copies let the anonymous Runnable read the values after this method returns.
        final int callbackRc = rc;
        final String callbackRm = rm;
        final String callbackDeviceRegId = deviceRegId;

        // rc 1 or -122 can only come from a parsed reply, so res is non-null here. Only these two
        // codes persist the registration and send MSG_TYPE_INIT to the main handler.
        if (rc == Result.RESULT_OK || rc == Result.RESULT_DEVICE_ALREADY_REGISTERED) {
            MinervaDataManager dataManager = MinervaDataManager.getInstance();
            // The stored URL is what unregisterDevice, updateDeviceToken and the no-argument
            // isConnectable read later; without this step those calls find no gate server.
            dataManager.setGateServerUrl(req.getPushServerUrl());
            dataManager.setDeviceRegId(deviceRegId);
            dataManager.setServiceId(serviceId);
            dataManager.setChannelUrl(res.getChannelUrl());

            MinervaMsgQueue mainMsgQueue = MinervaHandler.getInstance().getMessageQueue();
            mainMsgQueue.sendMessage(mainMsgQueue.createMessage(MinervaMsgQueue.MSG_TYPE_INIT, true));
        }

        // notify to application

        if (registerResultListener != null) {
            // Posting through a Handler on the main looper runs the callback on the application's
            // main thread rather than on this one. MinervaManager.getContext must return a context
            // here.
            Context context = MinervaManager.getContext();
            Looper looper = context.getMainLooper();
            Handler handler = new Handler(looper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    registerResultListener.onRegisterResult(callbackRc, callbackRm, callbackDeviceRegId);
                }
            });
        }
    }

    /**
     * Unlike registration, the gate host and port come from the URL stored in MinervaDataManager
     * at registration, not from the request.
     */
    private void unregisterDevice(Object data) {
        Logger.debug(TAG, "unregisterDevice enter");

        Object[] params = (Object[])data;
        DeviceUnregReq req = (DeviceUnregReq)params[0];
        String serviceId = req.getServiceId();

        MinervaDataManager dataManager = MinervaDataManager.getInstance();

        int rc = Result.RESULT_UNKNOWN_ERROR;
        String rm = null;
        // Returns false when no gate URL is stored, which yields RESULT_NETWORK_IS_NOT_AVAILABLE
        // without any connection attempt.
        boolean isConnectable = isConnectable();
        if (!isConnectable) {
            rc = Result.RESULT_NETWORK_IS_NOT_AVAILABLE;
        } else {
            String gateUrl = dataManager.getGateServerUrl();
            int index = gateUrl.indexOf(":");
            String gateServer = gateUrl.substring(0, index);
            int gatePort = Integer.parseInt(gateUrl.substring(index + 1));
            InetSocketAddress inetSocketAddress = new InetSocketAddress(gateServer, gatePort);
            try (SocketChannel gateChannel = SocketChannel.open(inetSocketAddress)) {

                String out = req.toJsonString() + "&#|";
                CharBuffer cb = CharBuffer.wrap(out);
                while (cb.hasRemaining()) {
                    ByteBuffer bb = mEncoder.encode(cb);
                    gateChannel.write(bb);
                }

                String resJsonStr = null;
                ByteBuffer buf = readReply(gateChannel);
                if (buf.position() > 0) {
                    buf.flip();
                    int capacity = buf.remaining();
                    if (capacity > 0) {
                        byte[] bytes = new byte[capacity];
                        buf.get(bytes);
                        buf.rewind();

                        // search backwards for the "&#|" terminator
                        int endIdx = -1;
                        for (int i = capacity - 1; i >= 0; i--) {
                            if (bytes[i] == '|') {
                                if (i >= 2 && bytes[i - 1] == '#') {
                                    if (bytes[i - 2] == '&') {
                                        endIdx = i - 2;
                                        break;
                                    }
                                }
                            }
                        }
                        if (endIdx > 0) {
                            byte[] jsonBytes = new byte[endIdx];
                            buf.get(jsonBytes, 0, jsonBytes.length);
                            resJsonStr = new String(jsonBytes, mCharset);
                            Logger.debug(TAG, resJsonStr);
                        }
                    }
                }

                if (resJsonStr == null) {
                    rc = Result.RESULT_UNKNOWN_ERROR;
                } else {
                    // Only the result code is taken from the unregister reply.
                    DeviceUnregRes res = new DeviceUnregRes(resJsonStr, true);
                    rc = res.getResultCode();
                }

                if (gateChannel != null) {
                    gateChannel.close();
                }

                // notify main handler
                MinervaMsgQueue mainMsgQueue = MinervaHandler.getInstance().getMessageQueue();
                // MSG_TYPE_UNREGISTERED is sent after any reply is read, including one with a failed rc. It
                // is not sent if an exception occurs; the listener still gets the rc.
                mainMsgQueue.sendMessage(mainMsgQueue.createMessage(MinervaMsgQueue.MSG_TYPE_UNREGISTERED, null));

            } catch (CharacterCodingException e) {
                //TODO: add handling
                e.printStackTrace();
            } catch (IOException e) {
                //TODO: add handling
                e.printStackTrace();
            } catch (Exception e) {
                //TODO: add handling
                e.printStackTrace();
            }
        }
        rm = Result.getResultMessage(rc);

        // notify to user application

        if (registerResultListener != null) {
            final int callbackRc = rc;
            final String callbackRm = rm;
            Context context = MinervaManager.getContext();
            Looper looper = context.getMainLooper();
            Handler handler = new Handler(looper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    registerResultListener.onUnregisterResult(callbackRc, callbackRm);
                }
            });
        }
    }

    /**
     * Sends the token update to the stored gate server and reads the reply. Nothing is sent when
     * the reachability check fails, and this method gives no callback and sends no main-handler
     * message.
     */
    private void updateDeviceToken(Object data) {
        Logger.debug(TAG, "updateDeviceToken enter");

        Object[] params = (Object[])data;
        final DeviceTokenUpdateReq req = (DeviceTokenUpdateReq)params[0];
        String serviceId = req.getServiceId();

        MinervaDataManager dataManager = MinervaDataManager.getInstance();

        boolean isConnectable = isConnectable();
        if (isConnectable) {
            String gateUrl = dataManager.getGateServerUrl();
            int index = gateUrl.indexOf(":");
            String gateServer = gateUrl.substring(0, index);
            int gatePort = Integer.parseInt(gateUrl.substring(index + 1));
            InetSocketAddress inetSocketAddress = new InetSocketAddress(gateServer, gatePort);
            try (SocketChannel gateChannel = SocketChannel.open(inetSocketAddress)) {

                String out = req.toJsonString() + "&#|";
                CharBuffer cb = CharBuffer.wrap(out);
                while (cb.hasRemaining()) {
                    ByteBuffer bb = mEncoder.encode(cb);
                    gateChannel.write(bb);
                }

                String resJsonStr = null;
                ByteBuffer buf = readReply(gateChannel);
                if (buf.position() > 0) {
                    buf.flip();
                    int capacity = buf.remaining();
                    if (capacity > 0) {
                        byte[] bytes = new byte[capacity];
                        buf.get(bytes);
                        buf.rewind();

                        // search backwards for the "&#|" terminator
                        int endIdx = -1;
                        for (int i = capacity - 1; i >= 0; i--) {
                            if (bytes[i] == '|') {
                                if (i >= 2 && bytes[i - 1] == '#') {
                                    if (bytes[i - 2] == '&') {
                                        endIdx = i - 2;
                                        break;
                                    }
                                }
                            }
                        }
                        if (endIdx > 0) {
                            byte[] jsonBytes = new byte[endIdx];
                            buf.get(jsonBytes, 0, jsonBytes.length);
                            resJsonStr = new String(jsonBytes, mCharset);
                            Logger.debug(TAG, resJsonStr);
                        }
                    }
                }

                int rc = Result.RESULT_UNKNOWN_ERROR;
                if (resJsonStr == null) {
                    // just ignore
                } else {
                    DeviceTokenUpdateRes res = new DeviceTokenUpdateRes(resJsonStr, true);
                    rc = res.getResultCode();
                }
                String rm = Result.getResultMessage(rc);

                if (gateChannel != null) {
                    gateChannel.close();
                }
            } catch (CharacterCodingException e) {
                //TODO: add handling
                e.printStackTrace();
                return;
            } catch (IOException e) {
                //TODO: add handling
                e.printStackTrace();
                return;
            } catch (Exception e) {
                //TODO: add handling
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Reads a reply until it ends with the "&#|" terminator or the server closes, growing the
     * buffer as needed, so a reply split over several reads is read whole.
     */
    private static ByteBuffer readReply(SocketChannel channel) throws IOException {
        // Starts at 2048 bytes and doubles whenever it fills.
        ByteBuffer buf = ByteBuffer.allocate(2048);
        // read blocks until data arrives and returns -1 once the server closes its side, which
        // ends the loop.
        while (channel.read(buf) >= 0) {
            int end = buf.position();
            // Only the last three buffered bytes are checked, so a terminator followed by more
            // bytes in the same read does not stop the loop.
            if (end >= 3 && buf.get(end - 3) == '&' && buf.get(end - 2) == '#' && buf.get(end - 1) == '|') {
                break;
            }
            // A full buffer is copied into one of twice the capacity. After 2048 bytes without a
            // terminator, the data moves into a 4096-byte buffer with position 2048, so reading
            // continues after it.
            if (!buf.hasRemaining()) {
                buf.flip();
                buf = ByteBuffer.allocate(buf.capacity() * 2).put(buf);
            }
        }
        // Left in write mode with position equal to the byte count; callers flip before reading.
        return buf;
    }

    /**
     * Probes the host on one of ten consecutive ports starting at MINERVA_GATE_CONNECTIVITY_INIT,
     * chosen by the current millisecond count modulo 10; a time ending in 7 gives INIT + 7. The
     * connect times out after 1000 ms, and the socket is closed whether or not it connected.
     */
    private boolean isConnectable(String gateServer) {
        int gateChannelPort = (int)(System.currentTimeMillis() % 10) + MinervaManager.MINERVA_GATE_CONNECTIVITY_INIT;
        InetSocketAddress inetSocketAddress = new InetSocketAddress(gateServer, gateChannelPort);
        Socket socket = new Socket();
        try {
            socket.connect(inetSocketAddress, 1000);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same probe, using the host part of the stored gate URL. A null or blank URL returns false
     * before any socket is opened.
     */
    private boolean isConnectable() {
        String gateUrl = MinervaDataManager.getInstance().getGateServerUrl();
        if (gateUrl == null || gateUrl.trim().equals("")) {
            Logger.error(TAG, "gateChannel not set");
            return false;
        }

        String gateServer = gateUrl.substring(0, gateUrl.indexOf(":"));

        int gateChannelPort = (int)(System.currentTimeMillis() % 10) + MinervaManager.MINERVA_GATE_CONNECTIVITY_INIT;
        InetSocketAddress inetSocketAddress = new InetSocketAddress(gateServer, gateChannelPort);
        Socket socket = new Socket();
        try {
            socket.connect(inetSocketAddress, 1000);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isConnectableOld() {
        boolean connected = true;
        String url = "google.com";
        try {
            InetAddress address = InetAddress.getByName(url);
            address.isReachable(3);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            connected = false;
        } catch (IOException e) {
            e.printStackTrace();
            connected = false;
        }
        return connected;
    }

    /**
     * The listener is static, so clearing it affects every ReqHandler instance, including later
     * ones.
     */
    public void clearRegisterResultListener() {
        ReqHandler.registerResultListener = null;
    }

    public ReqMsgQueue getMessageQueue() {
        return mMsgQueue;
    }

    /**
     * Receives register and unregister results; token updates never call it.
     */
    public void setRegisterResultListener(DeviceRegisterResultListener listener) {
        ReqHandler.registerResultListener = listener;
    }

}
