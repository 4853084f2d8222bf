/*
 * Holds a response as a JSON map with keys cId, rc, st, syncT and pm, either parsed from received
 * JSON or built for sending. Replies built from a Request copy its command id and source time and
 * stamp syncT with the current time, so the response echoes what the request carried. As in
 * Request, toJsonString returns the received text for received responses and serializes the map
 * for new ones. Setters update both the field and the map.
 */
package com.miledor.minerva.client.android.protocol;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Response extends Packet {
    public static final String JSON_KEY_CMD = "cId";
    public static final String JSON_KEY_RESULT_CODE = "rc";
    public static final String JSON_KEY_SRC_TIME = "st";
    public static final String JSON_KEY_SYNC_TIME = "syncT";
    public static final String JSON_KEY_RESULT_PARAM = "pm";

    protected Map<String, Object> mParams;
    protected Map<String, Object> mResultJson;
    protected int mResultCode;
    protected int mCmdId;
    protected long mSrcTime;
    protected long mSyncTime;

    protected boolean mIsRecive = false;
    protected String mRecvJson;

    /**
     * 수신된 이벤트로 인스턴스 생성
     * @param jsonString
     */
    public Response(String jsonString) {
        try {
            mResultJson = mapper.readValue(jsonString, new TypeReference<Map<String, Object>>(){});
            // All four of cId, rc, st and syncT must be present; a missing one throws
            // NullPointerException, which escapes because only IOException is caught. st and syncT
            // may arrive as Integer or Long, hence the Number cast.
            mCmdId = (Integer) mResultJson.get(JSON_KEY_CMD);
            mResultCode = (Integer) mResultJson.get(JSON_KEY_RESULT_CODE);
            mSrcTime = ((Number)mResultJson.get(JSON_KEY_SRC_TIME)).longValue();
            mSyncTime = ((Number)mResultJson.get(JSON_KEY_SYNC_TIME)).longValue();
            mParams = (Map<String, Object>)mResultJson.get(JSON_KEY_RESULT_PARAM);
            mIsRecive = true;
            mRecvJson = jsonString;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 수신된 이벤트로 인스턴스 생성
     * @param jsonMap
     */
    public Response(Map<String, Object> jsonMap) {
        try {
            mResultJson = jsonMap;
            mCmdId = (Integer) mResultJson.get(JSON_KEY_CMD);
            mResultCode = (Integer) mResultJson.get(JSON_KEY_RESULT_CODE);
            mSrcTime = ((Number)mResultJson.get(JSON_KEY_SRC_TIME)).longValue();
            mSyncTime = ((Number)mResultJson.get(JSON_KEY_SYNC_TIME)).longValue();
            mParams = (Map<String, Object>)mResultJson.get(JSON_KEY_RESULT_PARAM);
            mIsRecive = true;
            // Serialized once from the caller's map, which is kept without copying, so later edits
            // do not change toJsonString.
            mRecvJson = mapper.writeValueAsString(mResultJson);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 생성 직후에는 파라미터 빈 값
     * @param resultCode
     */
    public Response(int resultCode) {
        // No cId or st is written, so mCmdId and mSrcTime stay 0 and the JSON lacks both keys
        // until setSrcTime is called. Nothing here sets the command id.
        mParams = new LinkedHashMap<String, Object>();
        mResultJson = new LinkedHashMap<String, Object>();
        mResultCode = resultCode;
        mSyncTime = System.currentTimeMillis();
        mResultJson.put(JSON_KEY_RESULT_CODE, mResultCode);
        mResultJson.put(JSON_KEY_SYNC_TIME, mSyncTime);
        mResultJson.put(JSON_KEY_RESULT_PARAM, mParams);
    }

    public Response() {
        // The no-argument form uses result code 1.
        this(1);
    }

    public Response(Request req, int resultCode) {
        mParams = new LinkedHashMap<String, Object>();
        mResultJson = new LinkedHashMap<String, Object>();
        mResultCode = resultCode;
        mSyncTime = System.currentTimeMillis();
        // For a request built with command 311, the response carries cId 311 and the request's st,
        // while syncT is this response's creation time.
        mSrcTime = req.getSrcTime();
        mCmdId = req.getCmdId();
        // Keys go in as rc, syncT, st, cId, pm, and LinkedHashMap keeps that order when
        // serialized.
        mResultJson.put(JSON_KEY_RESULT_CODE, mResultCode);
        mResultJson.put(JSON_KEY_SYNC_TIME, mSyncTime);
        mResultJson.put(JSON_KEY_SRC_TIME, mSrcTime);
        mResultJson.put(JSON_KEY_CMD, mCmdId);
        mResultJson.put(JSON_KEY_RESULT_PARAM, mParams);
    }
    public Response(Request req) {
        this(req, 1);
    }

    public String toJsonString() {
        String jsonString = null;
        if (mIsRecive) {
            jsonString = mRecvJson;
        } else {
            try {
                jsonString = mapper.writeValueAsString(mResultJson);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonString;
    }

    public void setResultCode(int resultCode) {
        mResultJson.put(JSON_KEY_RESULT_CODE, resultCode);
        this.mResultCode = resultCode;
    }

    public void setSrcTime(long time) {
        mResultJson.put(JSON_KEY_SRC_TIME, time);
        this.mSrcTime = time;
    }

    public void setSyncTime(long time) {
        mResultJson.put(JSON_KEY_SYNC_TIME, time);
        this.mSyncTime = time;
    }

    public int getCmdId() {
        return mCmdId;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public long getSrcTime() {
        return mSrcTime;
    }

    public long getSyncTime() {
        return mSyncTime;
    }
}
