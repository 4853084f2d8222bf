/*
 * Holds a request as a JSON map with keys cId, st and pm, the same keys ConsoleEvent uses, and
 * Event builds on it. Received requests come from a map or a string and must carry cId and st. New
 * ones take a command id and the current time. Response(Request) reads getCmdId and getSrcTime to
 * echo them back.
 */
package com.miledor.minerva.client.android.protocol;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Request extends Packet {
    public static final String JSON_KEY_SRC_TIME = "st";
    public static final String JSON_KEY_CMD = "cId";
    public static final String JSON_KEY_PARAM = "pm";

    protected Map<String, Object> mParams;
    protected Map<String, Object> mReqJson;
    protected int mCmdId;
    protected long mSrcTime;

    protected boolean mIsRecive = false;
    protected String mRecvJson;

    /**
     * 수신된 이벤트로 인스턴스 생성
     * @param jsonMap
     */
    public Request(Map<String, Object> jsonMap) {
        try {
            // The caller's map is kept, not copied, so mReqJson and the caller see the same
            // entries.
            mReqJson = jsonMap;
            mCmdId = (Integer) mReqJson.get(JSON_KEY_CMD);
            mSrcTime = ((Number) mReqJson.get(JSON_KEY_SRC_TIME)).longValue();
            mParams = (Map<String, Object>)mReqJson.get(JSON_KEY_PARAM);
            mIsRecive = true;
            mRecvJson = mapper.writeValueAsString(mReqJson);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Request(String jsonString) {
        try {
            // A malformed string makes readValue throw IOException, which is caught and printed,
            // leaving the command id 0, mReqJson null and mIsRecive false.
            mReqJson = mapper.readValue(jsonString, new TypeReference<Map<String,Object>>(){});
            mCmdId = (Integer) mReqJson.get(JSON_KEY_CMD);
            mSrcTime = ((Number) mReqJson.get(JSON_KEY_SRC_TIME)).longValue();
            mParams = (Map<String, Object>)mReqJson.get(JSON_KEY_PARAM);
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
    public Request(int cmdId) {
        mCmdId = cmdId;
        mSrcTime = System.currentTimeMillis();
        mParams = new LinkedHashMap<String, Object>();

        mReqJson = new LinkedHashMap<String, Object>();
        // LinkedHashMap keeps insertion order, so a new request serializes as cId, st, pm.
        mReqJson.put(JSON_KEY_CMD, mCmdId);
        mReqJson.put(JSON_KEY_SRC_TIME, mSrcTime);
        mReqJson.put(JSON_KEY_PARAM, mParams);
    }



    public String toJsonString() {
        String jsonString = null;
        if (mIsRecive) {
            jsonString = mRecvJson;
        } else {
            try {
                jsonString = mapper.writeValueAsString(mReqJson);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonString;
    }

    public void setSrcTime(long time) {
        // For a received request the map changes, but toJsonString keeps returning the received
        // text.
        mReqJson.put(JSON_KEY_SRC_TIME, time);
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
