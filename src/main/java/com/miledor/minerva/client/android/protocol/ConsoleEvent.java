/*
 * Holds a console command as a JSON map with keys st, cId and pm, built either from received JSON
 * or as a new outgoing event. Getters read fields filled at construction, and setters write both
 * the field and the map. toJsonString returns the received text unchanged for received events and
 * serializes the map otherwise.
 */
package com.miledor.minerva.client.android.protocol;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ConsoleEvent extends Packet {

    private final static String TAG = "ConsoleEvent";

    public static final String JSON_KEY_SRC_TIME = "st";
    public static final String JSON_KEY_CMD = "cId";
    public static final String JSON_KEY_PARAM = "pm";

    protected Map<String, Object> mParams;
    protected Map<String, Object> mJson;
    protected int mCmdId;
    protected long mSrcTime;

    protected boolean mIsRecive = false;
    protected String mRecvJson;

    /**
     * 수신된 이벤트로 인스턴스 생성
     * @param jsonMap
     */
    public ConsoleEvent(Map<String, Object> jsonMap) {
        try {
            mJson = jsonMap;
            // cId must be an Integer, but st may be any Number, since Jackson gives Integer for
            // values up to 2147483647 and Long above that. A missing key throws
            // NullPointerException, which escapes the constructor because only IOException is
            // caught.
            mCmdId = (Integer) mJson.get(JSON_KEY_CMD);
            mSrcTime = ((Number) mJson.get(JSON_KEY_SRC_TIME)).longValue();
            mParams = (Map<String, Object>)mJson.get(JSON_KEY_PARAM);
            mIsRecive = true;
            // The map is serialized once here, so later changes to it, including through setters,
            // do not show in toJsonString.
            mRecvJson = mapper.writeValueAsString(mJson);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ConsoleEvent(String jsonString) {
        try {
            mJson = mapper.readValue(jsonString, new TypeReference<Map<String, Object>>(){});
            mCmdId = (Integer) mJson.get(JSON_KEY_CMD);
            mSrcTime = ((Number) mJson.get(JSON_KEY_SRC_TIME)).longValue();
            mParams = (Map<String, Object>)mJson.get(JSON_KEY_PARAM);
            mIsRecive = true;
            mRecvJson = jsonString;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 생성 직후에는 파라미터 빈 값
     * @param cmdId
     */
    public ConsoleEvent(int cmdId) {
        this.mCmdId = cmdId;
        // mParams is the same object stored under pm, so entries added through getReqParam appear
        // when the map is serialized.
        mParams = new LinkedHashMap<>();
        mJson = new LinkedHashMap<String, Object>();
        mSrcTime = System.currentTimeMillis();
        mJson.put(JSON_KEY_SRC_TIME, mSrcTime);
        mJson.put(JSON_KEY_CMD, mCmdId);
        mJson.put(JSON_KEY_PARAM, mParams);
    }

    public String toJsonString() {
        String jsonString = null;
        if (mIsRecive) {
            jsonString = mRecvJson;
        } else {
            try {
                jsonString = mapper.writeValueAsString(mJson);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonString;
    }

    public void setSrcTime(long time) {
        mJson.put(JSON_KEY_SRC_TIME, time);
        this.mSrcTime = time;
    }

    public int getCmdId() {
        return mCmdId;
    }

    public Map<String, Object> getReqParam() {
        return mParams;
    }

    public long getSrcTime() {
        return mSrcTime;
    }
}
