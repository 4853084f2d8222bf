/*
 * Holds one message and what is known about its delivery to each device. Per-device state lives in
 * a Hashtable keyed by registration id, with a LinkedList of the same ids kept in step by
 * setDeviceData; delivery counts sit in a separate PushMsgStatics object. A message starts with no
 * devices and all counts at zero, and devices are added later one at a time.
 */
package com.miledor.minerva.client.android.data;

import java.util.Hashtable;
import java.util.LinkedList;

public class MinervaMsg {

    private String mServiceId;
    private String mSenderId;
    private String mMsgId;
    private int mMsgType;
    private String mData;
    private long mServerTime;
    private String mNotiTitle;
    private String mNotiBody;

    private PushMsgStatics mMsgStatistics;

    /**
     * Package-private, so other classes in this package can reach it directly and bypass the list
     * bookkeeping in setDeviceData.
     */
    Hashtable<String, MinervaMsgDeviceData> mDeviceHash;
    LinkedList<String> mDeviceIds;

    public MinervaMsg(String serviceId, String senderId, String msgId, int msgType, String data, long serverTime, String notiTitle,
                      String notiBody) {

        this.mMsgType = msgType;

        this.mServiceId = serviceId;
        this.mSenderId = senderId;
        this.mMsgId = msgId;

        this.mData = data;

        this.mServerTime = serverTime;

        this.mNotiTitle = notiTitle;
        this.mNotiBody = notiBody;

        // The counts are set to zero explicitly even though new long fields already start at zero.
        this.mMsgStatistics = new PushMsgStatics();
        this.mMsgStatistics.mDeliverCompleteCnt = 0;
        this.mMsgStatistics.mQedCnt = 0;
        this.mMsgStatistics.mExpiredCnt = 0;

        // 최초에는 디바이스 정보가 없이 생성이 됨.
        this.mDeviceHash = new Hashtable<String, MinervaMsgDeviceData>();
        this.mDeviceIds = new LinkedList<String>();

    }

    /**
     * Counts entries in the hash, which matches the id list length as long as devices are added
     * only through setDeviceData.
     */
    public long getAllDeviceSize() {
        return this.mDeviceHash.size();
    }

    public long getDeliverCompletedSize() {
        return this.mMsgStatistics.mDeliverCompleteCnt;
    }

    public long getQedSize() {
        return mMsgStatistics.mQedCnt;
    }

    public long getExpiredSize() {
        return mMsgStatistics.mExpiredCnt;
    }

    public MinervaMsgDeviceData getDeviceData(String deviceRegId) {
        return this.mDeviceHash.get(deviceRegId);
    }

    /**
     * A new id goes to the front of the list; an id already present keeps its place and only its
     * data is replaced, so the list never holds duplicates. Example: setting A, then B, then A
     * again leaves the list as [B, A]. Hashtable throws NullPointerException for a null id or null
     * data.
     */
    public void setDeviceData(String deviceRegId, MinervaMsgDeviceData data) {
        if (!this.mDeviceHash.containsKey(deviceRegId))
            this.mDeviceIds.addFirst(deviceRegId);

        this.mDeviceHash.put(deviceRegId, data);
    }

    public String getData() {
        return mData;
    }

    /**
     * @return the device registration id list
     */
    public LinkedList<String> getDeviceRegIds() {
        // Returns the live list, not a copy, so changes made by callers show up here.
        return this.mDeviceIds;
    }

    /**
     * @return the messageId
     */
    public String getMsgId() {
        return mMsgId;
    }

    /**
     * @return the mMsgStatistics
     */
    public PushMsgStatics getMsgStatistics() {
        // Returns the statistics object itself, so counts changed through it are what the size
        // getters report.
        return mMsgStatistics;
    }

    /**
     * @return the messageType
     */
    public int getMsgType() {
        return mMsgType;
    }

    public String getNotiBody() {
        return mNotiBody;
    }

    public String getNotiTitle() {
        return mNotiTitle;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public long getServerTime() {
        return mServerTime;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public void setData(String data) {
        this.mData = data;
    }

    public void setMsgId(String messageId) {
        this.mMsgId = messageId;
    }


    public void setMsgType(int messageType) {
        this.mMsgType = messageType;
    }

    public void setNotiBody(String notiBody) {
        this.mNotiBody = notiBody;
    }

    public void setNotiTitle(String notiTitle) {
        this.mNotiTitle = notiTitle;
    }

    public void setSenderId(String senderId) {
        this.mSenderId = senderId;
    }

    public void setServerTime(long serverTime) {
        this.mServerTime = serverTime;
    }

    public void setServiceId(String serviceId) {
        this.mServiceId = serviceId;
    }

    public static class MinervaMsgDeviceData {

        public String mDeviceRegId;
        public int mState;
        public long mExpireTime;
        public long mCompleteTime;
    }

    public static class PushMsgStatics {

        public long mDeliverCompleteCnt;
        public long mQedCnt;
        public long mExpiredCnt;
    }
}
