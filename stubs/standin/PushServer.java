/*
 * Stand-in for the push server that the client library talks to, which can't be had here: a small
 * working replacement read off the client's protocol classes. It serves the gate (9082: 311 register,
 * 312 unregister, 314 token update), accepts on the probe ports 30001-30010, serves a channel port
 * (401 setup, 1 keep-alive, 511 upstream, 521 P2P with 522 delivery, the device's answers to 504 and
 * 522, and downstream 504 on request), a track port (581) and the file storage (8001: 901 and 905
 * setups, 8002: binary 902 upload chunks, 8003: binary 906 download chunk requests), keeping files
 * under a folder of its own. Frames are UTF-8 JSON ended by "&#|", storage chunks binary.
 *
 * Started alone (README), it reads downstream pushes from standard input, one JSON object a line:
 * {"dRId": "...", "data": "...", "nt": "title", "nb": "body", "es": 1}  (nt, nb, es optional)
 */
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miledor.minerva.client.android.MinervaManager;
import com.miledor.minerva.client.android.data.MinervaMsg;
import com.miledor.minerva.client.android.protocol.channel.SetupDeviceChannelReq;
import com.miledor.minerva.client.android.protocol.channel.SetupDeviceChannelRes;
import com.miledor.minerva.client.android.protocol.cs.device.register.DeviceRegReq;
import com.miledor.minerva.client.android.protocol.cs.device.register.DeviceRegRes;
import com.miledor.minerva.client.android.protocol.cs.device.unregister.DeviceUnregReq;
import com.miledor.minerva.client.android.protocol.cs.device.unregister.DeviceUnregRes;
import com.miledor.minerva.client.android.protocol.cs.device.update.token.DeviceTokenUpdateReq;
import com.miledor.minerva.client.android.protocol.cs.device.update.token.DeviceTokenUpdateRes;
import com.miledor.minerva.client.android.protocol.event.KeepAliveDeviceEvent;
import com.miledor.minerva.client.android.protocol.event.KeepAliveDeviceEventRes;
import com.miledor.minerva.client.android.protocol.msg.downstream.DeliverMsgRes;
import com.miledor.minerva.client.android.protocol.msg.p2p.DeliverP2PMsgReq;
import com.miledor.minerva.client.android.protocol.msg.p2p.DeliverP2PMsgRes;
import com.miledor.minerva.client.android.protocol.msg.p2p.SendP2PMsgReq;
import com.miledor.minerva.client.android.protocol.msg.p2p.SendP2PMsgRes;
import com.miledor.minerva.client.android.protocol.msg.upstream.SendUpstreamMsgReq;
import com.miledor.minerva.client.android.protocol.msg.upstream.SendUpstreamMsgRes;
import com.miledor.minerva.client.android.protocol.storage.Transfer;
import com.miledor.minerva.client.android.storage.StorageHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class PushServer {
    public static final int CHANNEL_PORT = 9083;
    public static final int TRACK_PORT = 9084;

    private static final String DELIM = "&#|";
    private static final ObjectMapper mapper = new ObjectMapper();

    /** A registered device. */
    public static class Device {
        public String serviceId;
        public String macAddress;
        public String token;
        public int tokenUpdates;
        public int channelSetups;
        public int keepAlives;
    }

    private final String host;
    /** Keep-alive period handed to devices in the 401 answer, in minutes. */
    public int keepAliveMinutes = 1;
    /** When false, keep-alive events are read but not answered. */
    public volatile boolean answerKeepAlive = true;
    /** When true, each frame and storage answer is written in two parts a moment apart, as a large one arrives over several reads. */
    public volatile boolean splitFrames;

    /** Registered devices by registration id. */
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** P2P messages kept for devices that were offline, by registration id. */
    public final Map<String, List<MinervaMsg>> queued = new ConcurrentHashMap<>();
    /** Upstream messages (511 parameters) as received. */
    public final List<Map<String, Object>> upstream = new CopyOnWriteArrayList<>();
    /** Delivery reports (581) as received on the track port. */
    public final List<Map<String, Object>> tracked = new CopyOnWriteArrayList<>();
    /** Where stored files live, and the chunk size handed to clients. */
    public final Path storageDir;
    public int chunkSize = 1024;
    /** Chunks of uploads in progress by storage path, and the channels that sent all theirs. */
    private final Map<String, byte[][]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Set<Integer>> finishedChannels = new ConcurrentHashMap<>();
    /** Sequences whose upload chunk or download answer is lost once on the way, as a broken link would. */
    public final Set<Integer> lose = ConcurrentHashMap.newKeySet();

    /** Message ids that devices acknowledged as delivered, and as duplicates. */
    public final Set<String> delivered = ConcurrentHashMap.newKeySet();
    public final List<String> duplicates = new CopyOnWriteArrayList<>();

    private final Map<String, OutputStream> channels = new ConcurrentHashMap<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    public PushServer(String host) throws IOException {
        this.host = host;
        this.storageDir = Files.createTempDirectory("storage-stand-in");
    }

    public void start() throws IOException {
        listen(MinervaManager.MINERVA_GATE_DEVICE_PORT, this::serveGate);
        // the client probes one of the ten ports from this one on
        int probe = MinervaManager.MINERVA_GATE_CONNECTIVITY_INIT;
        for (int port = probe; port < probe + 10; port++) {
            listen(port, socket -> { });
        }
        listen(CHANNEL_PORT, this::serveChannel);
        listen(TRACK_PORT, socket -> tracked.add(mapper.readValue(socket.getInputStream(),
                new TypeReference<Map<String, Object>>() { })));
        listen(StorageHandler.REQ_PORT, this::serveStorageSetup);
        listen(StorageHandler.UPLOAD_PORT, this::serveUpload);
        listen(StorageHandler.DOWNLOAD_PORT, this::serveDownload);
    }

    public void stop() {
        for (ServerSocket listener : listeners) {
            close(listener);
        }
        for (Socket socket : sockets) {
            close(socket);
        }
        // a listening socket is let go only once its accept has returned
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isConnected(String deviceRegId) {
        return channels.containsKey(deviceRegId);
    }

    /**
     * Sends one downstream message (504) to a connected device and returns its message id, or null
     * when the device has no channel open. With encrypted, the data goes AES-encrypted as eData with
     * a key of its own in ek (es = 1).
     */
    public String push(String deviceRegId, String msgId, String data, String notiTitle, String notiBody,
                       boolean encrypted) throws Exception {
        Device device = devices.get(deviceRegId);
        OutputStream out = channels.get(deviceRegId);
        if (device == null || out == null) {
            return null;
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("mt", 1);
        msg.put("s", "server");
        msg.put("mId", msgId);
        msg.put("svrT", System.currentTimeMillis());
        if (encrypted) {
            String key = UUID.randomUUID().toString().replace("-", "");
            msg.put("es", 1);
            msg.put("eData", encrypt(data, key));
            msg.put("ek", key);
        } else {
            msg.put("data", data);
        }
        if (notiTitle != null) {
            msg.put("nt", notiTitle);
        }
        if (notiBody != null) {
            msg.put("nb", notiBody);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("sId", device.serviceId);
        params.put("msgs", Collections.singletonList(msg));
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("cId", 504);
        req.put("st", System.currentTimeMillis());
        req.put("pm", params);
        write(out, mapper.writeValueAsString(req));
        return msgId;
    }

    private interface Service {
        void serve(Socket socket) throws Exception;
    }

    private void listen(int port, Service service) throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        listeners.add(listener);
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    sockets.add(socket);
                    Thread worker = new Thread(() -> {
                        try {
                            service.serve(socket);
                        } catch (Exception e) {
                            // the peer went away or sent what this stand-in does not read
                        } finally {
                            close(socket);
                            sockets.remove(socket);
                        }
                    }, "push-stand-in-" + port);
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "push-stand-in-accept-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        acceptors.add(acceptor);
    }

    /** One request a connection: 311, 312 or 314. */
    private void serveGate(Socket socket) throws Exception {
        Map<String, Object> frame = parse(readFrame(socket.getInputStream()));
        String res;
        switch ((Integer) frame.get("cId")) {
        case 311: {
            DeviceRegReq req = new DeviceRegReq(frame, true);
            String deviceRegId = null;
            for (Map.Entry<String, Device> entry : devices.entrySet()) {
                if (entry.getValue().serviceId.equals(req.getServiceId())
                        && entry.getValue().macAddress.equals(req.getMacAddress())) {
                    deviceRegId = entry.getKey();
                }
            }
            DeviceRegRes regRes = new DeviceRegRes(req, deviceRegId == null ? 1 : -122);
            if (deviceRegId == null) {
                deviceRegId = UUID.randomUUID().toString();
                Device device = new Device();
                device.serviceId = req.getServiceId();
                device.macAddress = req.getMacAddress();
                devices.put(deviceRegId, device);
            }
            devices.get(deviceRegId).token = req.getToken();
            regRes.setDeviceRegId(deviceRegId);
            regRes.setChannelUrl(host + ":" + CHANNEL_PORT);
            res = regRes.toJsonString();
            break;
        }
        case 312: {
            DeviceUnregReq req = new DeviceUnregReq(frame, true);
            Device device = find(req.getDeviceRegId(), req.getServiceId());
            if (device != null) {
                devices.remove(req.getDeviceRegId());
            }
            res = new DeviceUnregRes(req, device == null ? -121 : 1).toJsonString();
            break;
        }
        case 314: {
            DeviceTokenUpdateReq req = new DeviceTokenUpdateReq(frame, true);
            Device device = find(req.getDeviceRegId(), req.getServiceId());
            if (device != null) {
                device.token = req.getToken();
                device.tokenUpdates++;
            }
            res = new DeviceTokenUpdateRes(req, device == null ? -121 : 1).toJsonString();
            break;
        }
        default:
            return;
        }
        write(socket.getOutputStream(), res);
    }

    private Device find(String deviceRegId, String serviceId) {
        Device device = deviceRegId == null ? null : devices.get(deviceRegId);
        return device != null && device.serviceId.equals(serviceId) ? device : null;
    }

    /** A device's channel: frames until it closes. */
    private void serveChannel(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String deviceRegId = null;
        try {
            String json;
            while ((json = readFrame(in)) != null) {
                Map<String, Object> frame = parse(json);
                int cmdId = (Integer) frame.get("cId");
                if (frame.containsKey("rc")) {
                    // the device's answer to 504 or 522
                    if (cmdId == 504) {
                        DeliverMsgRes ack = new DeliverMsgRes(frame, true);
                        delivered.addAll(ack.getMsgIds());
                        duplicates.addAll(ack.getDupMsgIds());
                    } else {
                        delivered.addAll(new DeliverP2PMsgRes(frame, true).getMsgIds());
                    }
                    continue;
                }
                switch (cmdId) {
                case 401: {
                    SetupDeviceChannelReq req = new SetupDeviceChannelReq(frame, true);
                    Device device = find(req.getRegId(), req.getServiceId());
                    SetupDeviceChannelRes res = new SetupDeviceChannelRes(req, device == null ? -121 : 1);
                    res.setKeepAlive(keepAliveMinutes);
                    write(out, res.toJsonString());
                    if (device != null) {
                        device.channelSetups++;
                        deviceRegId = req.getRegId();
                        channels.put(deviceRegId, out);
                        List<MinervaMsg> kept = queued.remove(deviceRegId);
                        if (kept != null) {
                            write(out, new DeliverP2PMsgReq(device.serviceId, new LinkedList<>(kept)).toJsonString());
                        }
                    }
                    break;
                }
                case 1: {
                    KeepAliveDeviceEvent event = new KeepAliveDeviceEvent(frame, true);
                    Device device = devices.get(event.getRegId());
                    if (device != null) {
                        device.keepAlives++;
                    }
                    if (answerKeepAlive) {
                        write(out, new KeepAliveDeviceEventRes(event, 1).toJsonString());
                    }
                    break;
                }
                case 511: {
                    SendUpstreamMsgReq req = new SendUpstreamMsgReq(frame, true);
                    upstream.add(req.getReqParam());
                    SendUpstreamMsgRes res = new SendUpstreamMsgRes(req, 1);
                    res.setMsgId(req.getMsgId());
                    write(out, res.toJsonString());
                    break;
                }
                case 521: {
                    SendP2PMsgReq req = new SendP2PMsgReq(frame, true);
                    for (String target : req.getDeviceRegIds()) {
                        MinervaMsg msg = new MinervaMsg(req.getServiceId(), req.getDeviceRegId(), req.getMsgId(), 2,
                                req.getData(), System.currentTimeMillis(), req.getNotiTitle(), req.getNotiBody());
                        OutputStream targetOut = channels.get(target);
                        if (targetOut != null) {
                            write(targetOut, new DeliverP2PMsgReq(req.getServiceId(),
                                    new LinkedList<>(Collections.singletonList(msg))).toJsonString());
                        } else if (req.getSupportMsgQ() == 1 && devices.containsKey(target)) {
                            queued.computeIfAbsent(target, id -> new CopyOnWriteArrayList<>()).add(msg);
                        }
                    }
                    SendP2PMsgRes res = new SendP2PMsgRes(req, 1);
                    res.setMsgId(req.getMsgId());
                    write(out, res.toJsonString());
                    break;
                }
                default:
                    break;
                }
            }
        } finally {
            if (deviceRegId != null) {
                channels.remove(deviceRegId, out);
            }
        }
    }

    /** One setup a connection: 901 (upload) or 905 (download). */
    private void serveStorageSetup(Socket socket) throws Exception {
        Map<String, Object> frame = parse(readFrame(socket.getInputStream()));
        Object res;
        if ((Integer) frame.get("cId") == 901) {
            Transfer.SetupFileUploadReq req = mapper.convertValue(frame, Transfer.SetupFileUploadReq.class);
            Transfer.SetupFileUploadRes upload = new Transfer.SetupFileUploadRes();
            upload.mResultCode = 1;
            upload.mStorageFilePath = req.mStorageFilePath;
            upload.mChunkSize = chunkSize;
            upload.mTotalSequence = sequences(req.mFileSize);
            uploads.put(req.mStorageFilePath, new byte[upload.mTotalSequence][]);
            finishedChannels.put(req.mStorageFilePath, ConcurrentHashMap.newKeySet());
            res = upload;
        } else {
            Transfer.SetupFileDownloadReq req = mapper.convertValue(frame, Transfer.SetupFileDownloadReq.class);
            Path file = stored(req.mStorageFilePath);
            Transfer.SetupFileDownloadRes download = new Transfer.SetupFileDownloadRes();
            download.mStorageFilePath = req.mStorageFilePath;
            download.mResultCode = Files.isRegularFile(file) ? 1 : -1003;
            if (download.mResultCode == 1) {
                download.mFileSize = (int) Files.size(file);
                download.mChunkSize = chunkSize;
                download.mTotalSequence = sequences(download.mFileSize);
            }
            res = download;
        }
        write(socket.getOutputStream(), mapper.writeValueAsString(res));
    }

    /** Chunks of a file: an empty file is one empty chunk. */
    private int sequences(int fileSize) {
        return Math.max(1, (fileSize + chunkSize - 1) / chunkSize);
    }

    public Path stored(String storageFilePath) {
        return storageDir.resolve(storageFilePath.replaceFirst("^/+", ""));
    }

    /**
     * 902 frames, each answered with progress, or completed once every chunk is in. When every
     * channel has sent its sequences and chunks are still missing, it asks for them again (file
     * type 3) a second later, once the channels wait for resends.
     */
    private void serveUpload(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            in.readInt(); // 902
            byte[] serviceId = bytes(in);
            bytes(in); // reg id
            String path = new String(bytes(in), StandardCharsets.UTF_8);
            int uploadType = in.readInt();
            in.readInt(); // chunk count
            int channelCount = in.readInt();
            int channelIdx = in.readInt();
            in.readInt(); // all chunk count
            int seq = in.readInt();
            byte[] data = bytes(in);

            byte[][] chunks = uploads.get(path);
            List<Integer> missing = new ArrayList<>();
            boolean askAgain;
            synchronized (chunks) {
                if (!lose.remove(seq)) {
                    chunks[seq] = data;
                }
                for (int i = 0; i < chunks.length; i++) {
                    if (chunks[i] == null) {
                        missing.add(i);
                    }
                }
                if (missing.isEmpty() && uploads.remove(path, chunks)) {
                    Path file = stored(path);
                    Files.createDirectories(file.getParent());
                    ByteArrayOutputStream whole = new ByteArrayOutputStream();
                    for (byte[] chunk : chunks) {
                        whole.write(chunk);
                    }
                    Files.write(file, whole.toByteArray());
                }
                Set<Integer> finished = finishedChannels.get(path);
                askAgain = uploadType == 1 && seq + channelCount >= chunks.length && !missing.isEmpty()
                        && finished.add(channelIdx) && finished.size() == channelCount;
            }
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            DataOutputStream out = storageAnswer(res, 1, serviceId, missing.isEmpty() ? 2 : 1);
            if (!missing.isEmpty()) {
                out.writeInt(seq);
                out.writeInt(missing.size());
                out.writeInt((chunks.length - missing.size()) * 100 / chunks.length);
            }
            send(socket.getOutputStream(), res.toByteArray());
            if (askAgain) {
                Thread.sleep(1000);
                res = new ByteArrayOutputStream();
                out = storageAnswer(res, 1, serviceId, 3);
                out.writeInt(missing.size());
                for (int missed : missing) {
                    out.writeInt(missed);
                }
                send(socket.getOutputStream(), res.toByteArray());
            }
        }
    }

    /**
     * Starts a storage answer as both transfer channels frame it: an int, type 1, a length-prefixed
     * name (the service id for uploads, the file name for downloads) and the file or transfer type.
     */
    private static DataOutputStream storageAnswer(ByteArrayOutputStream res, int first, byte[] name, int type)
            throws IOException {
        DataOutputStream out = new DataOutputStream(res);
        out.writeInt(first);
        out.writeInt(1);
        out.writeInt(name.length);
        out.write(name);
        out.writeInt(type);
        return out;
    }

    /** 906 requests, sequential (1) or missed (2), each answered with its chunk. */
    private void serveDownload(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            in.readInt(); // 906
            bytes(in); // service id
            bytes(in); // reg id
            Path file = stored(new String(bytes(in), StandardCharsets.UTF_8));
            in.readInt();
            int transferType = in.readInt();
            in.readInt(); // channel count
            in.readInt(); // channel index
            int seq = in.readInt();
            if (lose.remove(seq)) {
                continue;
            }

            byte[] content = Files.readAllBytes(file);
            int from = Math.min(seq * chunkSize, content.length);
            int length = Math.min(chunkSize, content.length - from);
            byte[] name = file.getFileName().toString().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            DataOutputStream out = storageAnswer(res, 906, name, transferType);
            out.writeInt(seq);
            out.writeInt(length);
            out.write(content, from, length);
            send(socket.getOutputStream(), res.toByteArray());
        }
    }

    private static byte[] bytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static Map<String, Object> parse(String json) throws IOException {
        return mapper.readValue(json, new TypeReference<Map<String, Object>>() { });
    }

    /** The next frame without its "&#|", or null when the peer closed. */
    private static String readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            frame.write(c);
            if (c == '|' && frame.size() >= DELIM.length()) {
                byte[] bytes = frame.toByteArray();
                if (bytes[bytes.length - 2] == '#' && bytes[bytes.length - 3] == '&') {
                    return new String(bytes, 0, bytes.length - DELIM.length(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private void write(OutputStream out, String json) throws Exception {
        send(out, (json + DELIM).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes the bytes, in two halves 300 ms apart when splitFrames is set. */
    private void send(OutputStream out, byte[] bytes) throws Exception {
        int first = splitFrames ? bytes.length / 2 : bytes.length;
        synchronized (out) {
            out.write(bytes, 0, first);
            out.flush();
            if (first < bytes.length) {
                Thread.sleep(300);
                out.write(bytes, first, bytes.length - first);
                out.flush();
            }
        }
    }

    /** AES/CBC with the key's first 16 bytes as key and IV, as the client decrypts eData. */
    private static String encrypt(String plainText, String key) throws Exception {
        byte[] keyBytes = key.substring(0, 16).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        return new String(Base64.encodeBase64(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8))),
                StandardCharsets.US_ASCII);
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(args.length > 0 ? args[0] : "127.0.0.1");
        server.start();
        System.out.println("push stand-in on " + server.host + ": gate " + MinervaManager.MINERVA_GATE_DEVICE_PORT + ", channel " + CHANNEL_PORT
                + ", track " + TRACK_PORT + "; one downstream push a line: {\"dRId\":..,\"data\":..,\"nt\":..,\"nb\":..}");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            Map<String, Object> push = parse(line);
            String msgId = server.push((String) push.get("dRId"), UUID.randomUUID().toString(),
                    (String) push.get("data"), (String) push.get("nt"), (String) push.get("nb"),
                    Integer.valueOf(1).equals(push.get("es")));
            System.out.println(msgId == null ? "not connected: " + push.get("dRId") : "sent " + msgId);
        }
        server.stop();
    }
}
