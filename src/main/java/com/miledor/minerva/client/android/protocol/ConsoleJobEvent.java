/*
 * Extends ConsoleEvent with a sync time, an async time and an async result code, stored inside the
 * pm parameter map under syncT, ast and arc. Received events must carry all three in pm, or
 * unboxing throws. Outgoing events start with them at zero and absent from pm until the setters
 * add them.
 */
package com.miledor.minerva.client.android.protocol;

import java.util.Map;

public abstract class ConsoleJobEvent extends ConsoleEvent {

    public static final String JSON_KEY_SYNC_TIME = "syncT";
    public static final String JSON_KEY_ASYNC_TIME = "ast";
    public static final String JSON_KEY_ASYNC_RESULT_CODE = "arc";
    
    protected int mAsyncResultCode;
    protected long mSyncTime;
    protected long mAsyncTime;
    
    public ConsoleJobEvent(Map<String, Object> jsonMap) {
        super(jsonMap);
        // Runs after the superclass has set mParams, which is null here if pm was missing or the
        // superclass caught an IOException.
        mAsyncResultCode = (Integer) mParams.get(JSON_KEY_ASYNC_RESULT_CODE); 
        mSyncTime = ((Number) mParams.get(JSON_KEY_SYNC_TIME)).longValue();
        mAsyncTime = ((Number) mParams.get(JSON_KEY_ASYNC_TIME)).longValue();
    }
    
    public ConsoleJobEvent(String jsonString) {
        super(jsonString);
        mAsyncResultCode = (Integer) mParams.get(JSON_KEY_ASYNC_RESULT_CODE); 
        mSyncTime = ((Number) mParams.get(JSON_KEY_SYNC_TIME)).longValue();
        mAsyncTime = ((Number) mParams.get(JSON_KEY_ASYNC_TIME)).longValue();
    }
    
    public ConsoleJobEvent(int cmdId) {
        super(cmdId);
    }
    
    public void setAsyncResultCode(int resultCode) {
        // Writes into the shared params map, so the value is serialized under pm.
        mParams.put(JSON_KEY_ASYNC_RESULT_CODE, resultCode);
        this.mAsyncResultCode = resultCode;
    }
    
    public void setSyncTime(long time) {
        mParams.put(JSON_KEY_SYNC_TIME, time);
        this.mSyncTime = time;
    }
    
    public void setAsyncTime(long time) {
        mParams.put(JSON_KEY_ASYNC_TIME, time);
        this.mAsyncTime = time;
    }

    public int getAsyncResultCode() {
        return mAsyncResultCode;
    }

    public long getAsyncTime() {
        return mAsyncTime;
    }
    
    public long getSyncTime() {
        return mSyncTime;
    }
}
