/*
 * Remembers the ids of received messages with their receive time so duplicates can be detected.
 * addMsg stamps an id with the current time, isMsgReceived checks for it, and removeOldMsg prunes
 * entries by age to keep the table from growing without limit.
 */
package com.miledor.minerva.client.android.data;

import java.util.Enumeration;
import java.util.Hashtable;

public class MsgDataCache {

    private Hashtable<java.lang.String, MsgIdTime> mMsgHash = new Hashtable<String, MsgIdTime>();

    public boolean isMsgReceived(String msgId) {
        return mMsgHash.containsKey(msgId);
    }

    /**
     * Re-adding an existing id replaces its entry and so refreshes its receive time.
     */
    public void addMsg(String msgId) {
        long curTime = System.currentTimeMillis();
        MsgIdTime msgInfo = new MsgIdTime();
        msgInfo.mMsgId = msgId;
        msgInfo.mRcvTime = curTime;
        mMsgHash.put(msgId, msgInfo);
    }

    // 일정 시간 이상된 메세지를 삭제하는 기능
    public void removeOldMsg(long maxAliveTime) {
        long curTime = System.currentTimeMillis();

        for (Enumeration<String> e = mMsgHash.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            MsgIdTime msgInfo = mMsgHash.get(key);
            // Strict comparison in milliseconds: with maxAliveTime 60000, an entry received 90000
            // ms ago is removed, while one received exactly 60000 ms ago is kept.
            if ((curTime - msgInfo.mRcvTime) > maxAliveTime) {
                mMsgHash.remove(key);
            }
        }
    }

    public void release() {
    }

    public static class MsgIdTime {

        public String mMsgId;
        public long mRcvTime;
    }

}
