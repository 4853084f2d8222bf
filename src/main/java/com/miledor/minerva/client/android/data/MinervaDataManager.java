/*
 * Single shared entry point to the client's cached data: one instance owns a PropertyCache,
 * DeviceDataCache, MsgDataCache and UnHandledMsgCache and forwards each getter and setter to the
 * matching cache. Building the instance builds all four caches, so the PropertyCache reads its
 * property file right then. release tears the caches down and clears the singleton, and the next
 * getInstance call builds a fresh set.
 */
package com.miledor.minerva.client.android.data;

import com.miledor.minerva.client.android.util.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class MinervaDataManager {

    private static final String TAG = "DataManager";
    private PropertyCache mPropertyCache;
    private DeviceDataCache mDeviceCache;
    private MsgDataCache mMsgCache;
    private UnHandledMsgCache mUnhandledMsgCache;

    /**
     * Created lazily on first getInstance and set back to null by release.
     */
    private static MinervaDataManager instance = null;

    private MinervaDataManager() {
        Logger.debug(TAG, "constructor enter");
        mPropertyCache = new PropertyCache();
        mDeviceCache = new DeviceDataCache();
        mMsgCache = new MsgDataCache();
        mUnhandledMsgCache = new UnHandledMsgCache();
    }

    /**
     * Lazy creation: the first call builds the instance and every later call returns that same one
     * until release runs.
     */
    public static MinervaDataManager getInstance() {
        if (instance == null) {
            instance = new MinervaDataManager();
        }
        return instance;
    }

    /**
     * With shouldReset true a new instance always replaces the current one, so all four caches are
     * rebuilt and the properties are reloaded from their file; the old caches are not released
     * first. With false it acts like getInstance().
     */
    public static MinervaDataManager getInstance(boolean shouldReset) {
        if (shouldReset) {
            instance = new MinervaDataManager();
        }
        if (instance == null) {
            instance = new MinervaDataManager();
        }
        return instance;
    }


    /**
     * Releases each cache, drops it, and clears the singleton. The object must not be used after
     * this, because every forwarding method would hit a null cache field; callers should fetch a
     * new one through getInstance.
     */
    public void release() {
        mPropertyCache.release();
        mPropertyCache = null;

        mDeviceCache.release();
        mDeviceCache = null;

        mMsgCache.release();
        mMsgCache = null;

        mUnhandledMsgCache.release();
        mUnhandledMsgCache = null;

        instance = null;
    }

    public String getPhoneNumber() {
        return mDeviceCache.getPhoneNumber();
    }

    public ArrayList<JSONObject> getUnhandledMsgs() {
        return mUnhandledMsgCache.getUnhandledMsgs();
    }

    /**
     * Hands the whole list to UnHandledMsgCache; this class does no filtering or copying of its
     * own.
     */
    public void addUnhandledMsgs(ArrayList<JSONObject> aryMsgs) {
        mUnhandledMsgCache.addUnhandledMsgs(aryMsgs);
    }

    public void clearUnhandledMsgs() {
        mUnhandledMsgCache.clearUnhandledMsgs();
    }

    public boolean isMsgReceived(String msgId) {
        return mMsgCache.isMsgReceived(msgId);
    }

    public void addMsg(String msgId) {
        mMsgCache.addMsg(msgId);
    }

    /**
     * Drops ids whose receive time is more than maxAliveTime milliseconds old; see
     * MsgDataCache.removeOldMsg.
     */
    public void removeOldMsg(long maxAliveTime) {
        mMsgCache.removeOldMsg(maxAliveTime);
    }

    public String getUniqueAppId() {
        return mPropertyCache.getUniqueAppId();
    }

    public void setUniqueAppId(String uniqueAppId) {
        mPropertyCache.setUniqueAppId(uniqueAppId);
    }

    public void setGateServerUrl(String url) {
        mPropertyCache.setGateServerUrl(url);
    }

    public String getGateServerUrl() {
        return mPropertyCache.getGateServerUrl();
    }

    public void setChannelUrl(String channelUrl) {
        mPropertyCache.setChannelUrl(channelUrl);
    }

    public String getChannelUrl() {
        return mPropertyCache.getChannelUrl();
    }

    public void setKeepAliveInterval(int interval) {
        mPropertyCache.setKeepAliveInterval(interval);
    }

    public int getKeepAliveInterval() {
        return mPropertyCache.getKeepAliveInterval();
    }

    public void setLastHeartBeatTime(long time) {
        mPropertyCache.setLastHeartBeatTime(time);
    }

    public long getLastHeartBeatTime() {
        return mPropertyCache.getLastHeartBeatTime();
    }

    public void setDeviceRegId(String deviceRegId) {
        mPropertyCache.setDeviceRegId(deviceRegId);
    }

    public String getDeviceRegId() {
        return mPropertyCache.getDeviceRegId();
    }

    public void setServiceId(String serviceId) {
        mPropertyCache.setServiceId(serviceId);
    }

    public String getServiceId() {
        return mPropertyCache.getServiceId();
    }

    /**
     * Returns the constant 1 without consulting PropertyCache, so a value given to setDeviceType
     * is stored and saved but never read back through this method.
     */
    public int getDeviceType() {
        return 1;
    }

    public void setDeviceType(int deviceType) {
        mPropertyCache.setDeviceType(deviceType);
    }

    public void setDeviceToken(String deviceToken) {
        mPropertyCache.setDeviceToken(deviceToken);
    }

    public String getDeviceToken() {
        return mPropertyCache.getDeviceToken();
    }

    public void setFileUrl(String fileUrl) {
        mPropertyCache.setFileUrl(fileUrl);
    }

    public String getFileUrl() {
        return mPropertyCache.getFileUrl();
    }

    public int getChunkSize() {
        return mPropertyCache.getChunkSize();
    }

    public void setChunkSize(int fileChunkSize) {
        mPropertyCache.setChunkSize(fileChunkSize);
    }

    public long getMaxUploadFileSize() {
        return mPropertyCache.getMaxUploadFileSize();
    }

    public void setMaxUploadFileSize(long maxFileSize) {
        mPropertyCache.setMaxUploadFileSize(maxFileSize);
    }
}
