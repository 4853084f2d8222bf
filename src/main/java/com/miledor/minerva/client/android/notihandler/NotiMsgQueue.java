/*
 * Blocking FIFO between producers calling enQ and the NotiHandler thread calling deQ, with every
 * method synchronized on the queue object. notifyDestroy sets a flag that is never cleared, wakes
 * every waiter and makes deQ return null from then on.
 */
package com.miledor.minerva.client.android.notihandler;

import com.miledor.minerva.client.android.util.Logger;

import java.util.LinkedList;

public class NotiMsgQueue {
    private final static String TAG = "PushMsgQueue";

    public final static int MSG_TYPE_ENABLE_NOTI_TRACK = 1;

    private LinkedList<NotiMessage> mQueue = new LinkedList<NotiMessage>();
    private boolean isNotifyDestroyed;

    /**
     * constructor
     */
    NotiMsgQueue() {

    }

    public synchronized void enQ(NotiMessage msg) {
        mQueue.addLast(msg);
        // Wakes a consumer blocked in deQ.
        notifyAll();
    }

    public synchronized NotiMessage deQ() {
        Logger.debug(TAG, "getMessage enter queue size = " + size());

        // An interrupt is swallowed and the condition rechecked, so only a message or
        // notifyDestroy ends the wait.
        while (mQueue.size() <= 0 && !isNotifyDestroyed) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }

        // once destroyed, return null even if messages remain
        if (isNotifyDestroyed) return null;
        return mQueue.removeFirst();
    }

    public synchronized void notifyDestroy() {
        isNotifyDestroyed = true;
        this.notifyAll();
    }

    public synchronized int size() {
        return mQueue.size();
    }

    public static class NotiMessage {
        public int mMsgType;
        public Object mData;
    }
}
