/*
 * Keeps the client's settings both as typed fields and as a JSON key-value map, and persists the
 * map to a file in the app's files directory. The constructor loads that file; a missing or empty
 * file gets defaults (a new random unique id, keep-alive 30, heartbeat 0) which are written at
 * once. Each setter updates its field and the map together, then rewrites the whole file, so the
 * file always mirrors the map. Getters read only the fields, never the map.
 */
package com.miledor.minerva.client.android.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miledor.minerva.client.android.MinervaManager;
import com.miledor.minerva.client.android.protocol.MinervaProtocol;
import com.miledor.minerva.client.android.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 앱 고유정보, 키값들, 아이디들을 Json 타입으로 저장하기 위한 클래스
 */
public class PropertyCache {

    public static final String PROPERTY_FILE = "properties" + ".dat";

    private final static String TAG = "PropertyCache";

    private final static String JSON_DEVICE_APP_UNIQUE_ID_KEY = "unique_id";
    private final static String JSON_PUSH_SERVER_URL_KEY = "gate_url";
    private final static String JSON_CHANNEL_URL_KEY = "channel_url";
    private final static String JSON_KEEP_ALIVE_INTERVAL_KEY = "keep_alive_interval";
    private final static String JSON_LAST_HEART_BEAT_TIME_KEY = "last_heart_beat_time";

    private final static String JSON_DEVICE_REG_ID_KEY = "device_reg_id";
    private final static String JSON_SERVICE_ID_KEY = "service_id";
    private final static String JSON_DEVICE_TYPE_KEY = "device_type";
    private final static String JSON_DEVICE_TOKEN_KEY = "device_token";

    private final static String JSON_FILE_URL_KEY = "file_url";
    private final static String JSON_CHUNK_SIZE_KEY = "chunk_size";
    private final static String JSON_MAX_UPLOAD_FILE_SIZE_KEY = "max_upload_file_size";

    /**
     * Used when the file has no keep-alive entry or is empty.
     */
    private static final int DEFAULT_KEEP_ALIVE_INTERVAL = 30;


    /**
     * 파일 업로드 URL
     */
    private String mFileUrl;

    /**
     * 파일 업로드 청크 크기
     */
    private int mChunkSize;

    /**
     * 최대 업로드 할 수 있는 파일 사이즈
     */
    private long mMaxUploadFileSize;

    private String mUniqueId;

    private String mPushServerUrl;

    private String mChannelUrl;

    /**
     * 단말기 번호
     */
    private String mDeviceRegId;

    /**
     * 서비스 ID
     */
    private String mServiceId;

    /**
     * 단말기 종류
     */
    private int mDeviceType;

    /**
     * 단말기 토큰
     */
    private String mDeviceToken;

    /**
     * 단말기 keepAlive 시간 interval
     */
    private int mKeepAliveInterval;

    /**
     * 마지막 keep Alive 메시지를 보낸 시각
     */
    private long mLastHeartBeatTime;

    /**
     * JSON 으로 변환을 담당하는 클래스
     */
    private ObjectMapper mMapper = new ObjectMapper();
    /**
     * The map that gets serialized; it keeps insertion order when created here, and load replaces
     * it with whatever map Jackson builds from the file.
     */
    private Map<String, Object> mJsonPrp = new LinkedHashMap<String, Object>();

    public PropertyCache() {
        load();
    }

    /**
     * Empties the map before saving, so the file is left holding an empty JSON object; the typed
     * fields keep their values.
     */
    public void release() {
        mJsonPrp.clear();
        save();
    }

    /**
     * Same pattern for every setter: field, then map entry, then a full rewrite of the file. A
     * failed write is only printed, so the in-memory value still changes.
     */
    public void setUniqueAppId(String uniqueAppId) {
        mUniqueId = uniqueAppId;
        mJsonPrp.put(JSON_DEVICE_APP_UNIQUE_ID_KEY, uniqueAppId);
        save();
    }

    public void setGateServerUrl(String url) {
        mPushServerUrl = url;
        mJsonPrp.put(JSON_PUSH_SERVER_URL_KEY, url);
        save();
    }

    public void setChannelUrl(String channelUrl) {
        mChannelUrl = channelUrl;
        mJsonPrp.put(JSON_CHANNEL_URL_KEY, channelUrl);
        save();
    }

    public void setKeepAliveInterval(int interval) {
        mKeepAliveInterval = interval;
        mJsonPrp.put(JSON_KEEP_ALIVE_INTERVAL_KEY, interval);
        save();
    }

    public void setLastHeartBeatTime(long time) {
        mLastHeartBeatTime = time;
        mJsonPrp.put(JSON_LAST_HEART_BEAT_TIME_KEY, time);
        save();
    }

    public void setDeviceRegId(String deviceRegId) {
        mDeviceRegId = deviceRegId;
        mJsonPrp.put(JSON_DEVICE_REG_ID_KEY, deviceRegId);
        save();
    }

    public void setServiceId(String serviceId) {
        mServiceId = serviceId;
        mJsonPrp.put(JSON_SERVICE_ID_KEY, serviceId);
        save();
    }

    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
        mJsonPrp.put(JSON_DEVICE_TYPE_KEY, deviceType);
        save();
    }

    public void setDeviceToken(String deviceToken) {
        mDeviceToken = deviceToken;
        mJsonPrp.put(JSON_DEVICE_TOKEN_KEY, deviceToken);
        save();
    }

    public void setFileUrl(String fileUrl) {
        mFileUrl = fileUrl;
        mJsonPrp.put(JSON_FILE_URL_KEY, fileUrl);
        save();
    }

    public void setChunkSize(int fileChunkSize) {

        mChunkSize = fileChunkSize;
        mJsonPrp.put(JSON_CHUNK_SIZE_KEY, fileChunkSize);
        save();
    }

    public void setMaxUploadFileSize(long maxFileSize) {

        mMaxUploadFileSize = maxFileSize;
        mJsonPrp.put(JSON_MAX_UPLOAD_FILE_SIZE_KEY, maxFileSize);
        save();
    }

    /**
     * Runs only for an empty or newly created file. Heartbeat is stored as 0L so it has the same
     * long type as timestamps written later by setLastHeartBeatTime.
     */
    private void setDefault() {


        Logger.debug(TAG, "setDefault enter");

        // uniqueId를 생성해 준다.
        String uniqueId = UUID.randomUUID().toString();
        mUniqueId = uniqueId;
        mJsonPrp.put(JSON_DEVICE_APP_UNIQUE_ID_KEY, uniqueId);

        mKeepAliveInterval = DEFAULT_KEEP_ALIVE_INTERVAL;
        mJsonPrp.put(JSON_KEEP_ALIVE_INTERVAL_KEY, DEFAULT_KEEP_ALIVE_INTERVAL);

        mLastHeartBeatTime = 0;
        mJsonPrp.put(JSON_LAST_HEART_BEAT_TIME_KEY, 0L);
    }

    /**
     * Reads the whole property file, parses it with Jackson, copies each known key into its field
     * and fills missing required keys with defaults. Any IOException, including a JSON parse error
     * from Jackson, is printed and stops loading, leaving fields not yet set at null or zero.
     */
    private void load() {

        Logger.debug(TAG, "load enter");

        BufferedReader buff = null;
        FileReader fReader = null;
        try {

            // The file is named after the package name plus ".dat", inside the app's private files
            // directory.
            File propertiesDir = MinervaManager.getContext().getFilesDir();
            String name = MinervaManager.getPkgName() + ".dat";
            File propertyFile = new File(propertiesDir, name);

            boolean isCreated = false;
            // A missing file is created empty, which leads to the length-zero branch below and so
            // to defaults.
            if (!propertyFile.exists()) {
                isCreated = propertyFile.createNewFile();
                Logger.debug(TAG, "" + isCreated);
            }

            long len = propertyFile.length();
            if (len > 0) {
                fReader = new FileReader(propertyFile);
                buff = new BufferedReader(fReader);

                // The char buffer is sized from the byte length of the file; reads arrive through
                // a 1 MB temporary buffer and are appended at totalCount.
                char[] inputArr = new char[(int) len];
                char[] tmpArr = new char[1024 * 1024]; // 1Mbyte size

                int readCount = 0;
                int totalCount = 0;
                while ((readCount = buff.read(tmpArr)) != -1) {
                    System.arraycopy(tmpArr, 0, inputArr, totalCount, readCount);
                    totalCount += readCount;

                    if (totalCount > len) {
                        Logger.debug(TAG, "loadData error");
                    }
                }

                // A mismatch between characters read and file length is only logged; parsing still
                // goes ahead.
                if (totalCount != len) {
                    Logger.debug(TAG, "loadData error 2");
                }

                buff.close();
                buff = null;
                fReader.close();
                fReader = null;

                String jsonContent = new String(inputArr);

                boolean isSave = false;

                // Jackson maps JSON numbers that fit in an int to Integer and larger ones to Long,
                // which decides the casts below.
                mJsonPrp = mMapper.readValue(jsonContent, new TypeReference<Map<String, Object>>() {
                });

                // DEVICE_UNIQUE_ID가 없으면 새로 만든다.
                if (mJsonPrp.containsKey(JSON_DEVICE_APP_UNIQUE_ID_KEY)) {
                    mUniqueId = (String) mJsonPrp.get(JSON_DEVICE_APP_UNIQUE_ID_KEY);
                } else {
                    // A new id made here is written to the file below.
                    String uniqueId = UUID.randomUUID().toString();
                    mUniqueId = uniqueId;
                    mJsonPrp.put(JSON_DEVICE_APP_UNIQUE_ID_KEY, uniqueId);
                    isSave = true;

                }


                if (mJsonPrp.containsKey(JSON_PUSH_SERVER_URL_KEY)) {
                    mPushServerUrl = (String) mJsonPrp.get(JSON_PUSH_SERVER_URL_KEY);
                }

                if (mJsonPrp.containsKey(JSON_CHANNEL_URL_KEY)) {
                    mChannelUrl = (String) mJsonPrp.get(JSON_CHANNEL_URL_KEY);
                }

                // KeepAlive interval
                if (mJsonPrp.containsKey(JSON_KEEP_ALIVE_INTERVAL_KEY)) {
                    // Cast to Integer; a keep-alive value written by this class is an int, so it
                    // parses back as Integer.
                    mKeepAliveInterval = (Integer) mJsonPrp.get(JSON_KEEP_ALIVE_INTERVAL_KEY);
                } else {
                    mKeepAliveInterval = DEFAULT_KEEP_ALIVE_INTERVAL;
                    mJsonPrp.put(JSON_KEEP_ALIVE_INTERVAL_KEY, DEFAULT_KEEP_ALIVE_INTERVAL);
                    isSave = true;
                }

                // 마지막 Heart beat Time
                if (mJsonPrp.containsKey(JSON_LAST_HEART_BEAT_TIME_KEY)) {
                    // Read through Number because the value can be either type: a stored 0 parses
                    // as Integer, while a millisecond timestamp such as 1700000000000 exceeds the
                    // int range and parses as Long.
                    mLastHeartBeatTime = ((Number) mJsonPrp.get(JSON_LAST_HEART_BEAT_TIME_KEY)).longValue();
                } else {
                    mLastHeartBeatTime = 0;
                    mJsonPrp.put(JSON_LAST_HEART_BEAT_TIME_KEY, 0L);
                    isSave = true;
                }

                // 단말기 번호
                if (mJsonPrp.containsKey(JSON_DEVICE_REG_ID_KEY)) {
                    mDeviceRegId = (String) mJsonPrp.get(JSON_DEVICE_REG_ID_KEY);
                }

                // 서비스 ID
                if (mJsonPrp.containsKey(JSON_SERVICE_ID_KEY)) {
                    mServiceId = (String) mJsonPrp.get(JSON_SERVICE_ID_KEY);
                }

                // 단말기 종류
                if (mJsonPrp.containsKey(JSON_DEVICE_TYPE_KEY)) {
                    // A missing device type falls back to the Android constant but is not written
                    // back, so it does not set isSave.
                    mDeviceType = (Integer) mJsonPrp.get(JSON_DEVICE_TYPE_KEY);
                } else {
                    mDeviceType = MinervaProtocol.DEVICE_TYPE_ANDROID;
                }

                // 단말기 토큰
                if (mJsonPrp.containsKey(JSON_DEVICE_TOKEN_KEY)) {
                    mDeviceToken = (String) mJsonPrp.get(JSON_DEVICE_TOKEN_KEY);
                }

                // 파일 업로드 주소
                if (mJsonPrp.containsKey(JSON_FILE_URL_KEY)) {
                    mFileUrl = (String) mJsonPrp.get(JSON_FILE_URL_KEY);
                }

                // 파일 업로드 청크 크기
                if (mJsonPrp.containsKey(JSON_CHUNK_SIZE_KEY)) {
                    // Without this key the chunk size stays 0.
                    mChunkSize = (Integer) mJsonPrp.get(JSON_CHUNK_SIZE_KEY);
                }


                // 기본값을 새로 채웠으면 파일에 저장한다.
                if (isSave)
                    save();

                // 최대 업로드 크기
                if (mJsonPrp.containsKey(JSON_MAX_UPLOAD_FILE_SIZE_KEY)) {
                    // Read after the save above, which loses nothing, since save writes the whole
                    // map and this key is already in it. If absent the limit stays 0.
                    mMaxUploadFileSize = ((Number) mJsonPrp.get(JSON_MAX_UPLOAD_FILE_SIZE_KEY)).longValue();
                }

            } else {
                // Fresh or empty file: fill defaults and write them out at once so the generated
                // unique id stays the same on later runs.
                setDefault();
                save();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the whole map and overwrites the file; the false flag to FileWriter means
     * truncate rather than append.
     */
    private void save() {
        Logger.debug(TAG, "save enter");

        FileWriter fileWriter = null;
        BufferedWriter buffer = null;

        try {
            // Serializing first means an error here leaves the existing file untouched, because
            // the file is opened only afterward.
            String jsonStr = mMapper.writeValueAsString(mJsonPrp);

            File propertiesDir = MinervaManager.getContext().getFilesDir();
            String name = MinervaManager.getPkgName() + ".dat";
            File propertyFile = new File(propertiesDir, name);

            fileWriter = new FileWriter(propertyFile, false);
            buffer = new BufferedWriter(fileWriter);

            buffer.write(jsonStr);
            buffer.flush();
            buffer.close();
            buffer = null;
            fileWriter.close();
            fileWriter = null;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getChannelUrl() {
        return mChannelUrl;
    }

    public int getChunkSize() {
        return mChunkSize;
    }

    public String getDeviceRegId() {
        return mDeviceRegId;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public int getDeviceType() {
        // Always returns DEVICE_TYPE_ANDROID and ignores mDeviceType, whether it was loaded or set.
        return MinervaProtocol.DEVICE_TYPE_ANDROID;
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    public String getGateServerUrl() {
        return mPushServerUrl;
    }

    public int getKeepAliveInterval() {
        return mKeepAliveInterval;
    }

    public long getLastHeartBeatTime() {
        return mLastHeartBeatTime;
    }

    public long getMaxUploadFileSize() {
        return mMaxUploadFileSize;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public String getUniqueAppId() {
        return mUniqueId;
    }
}
