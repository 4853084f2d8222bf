/*
 * A blocking FIFO of request messages, shared between producer threads and the ReqHandler thread
 * and guarded by this object's monitor. sendMessage appends a message and wakes waiters, and
 * getMessage waits while the list is empty and the destroy flag is unset, then removes the head.
 * Once notifyDestroy sets the flag, getMessage returns null even if messages remain, and the flag
 * is never cleared.
 */
package com.miledor.minerva.client.android.reqhandler;

import com.miledor.minerva.client.android.util.Logger;

import java.util.LinkedList;

public class ReqMsgQueue {

    public static final int MSG_TYPE_REGISTER = 1;
    public static final int MSG_TYPE_UNREGISTER = 2;
    public static final int MSG_TYPE_UPDATE_DEVICE_TOKEN = 3;
    private static final String TAG = "PushMsgQueue";

    private LinkedList<ReqMessage> mQueue = new LinkedList<ReqMessage>();
    private boolean isNotifyDestroyed;

    ReqMsgQueue() {;}

    /**
     * Returns null for any other type. A null passed to sendMessage is later returned by
     * getMessage, and ReqHandler.run takes that as the stop signal.
     */
    public ReqMessage createMessage(int type, Object data) {
        ReqMessage msg = null;
        switch (type) {
        case MSG_TYPE_REGISTER:
        case MSG_TYPE_UNREGISTER:
        case MSG_TYPE_UPDATE_DEVICE_TOKEN:
            msg = new ReqMessage();
            msg.mMsgType = type;
            msg.mData = data;
            break;
        default:
            break;
        }

        return msg;
    }

    public synchronized void notifyDestroy() {
        isNotifyDestroyed = true;
        notifyAll();
    }

    public synchronized ReqMessage getMessage() {
        Logger.debug(TAG, "getMessage enter queue size = " + size());
        // An interrupt is swallowed and the condition is checked again, so only a message or
        // notifyDestroy ends the wait.
        while (mQueue.size() <= 0 && !isNotifyDestroyed) {
            try {
                wait();
            } catch (InterruptedException e) {
                /* nothing to do */
            }
        }

        if (isNotifyDestroyed) {
            return null;
        }

        return mQueue.removeFirst();
    }

    public synchronized void sendMessage(ReqMessage msg){
        Logger.debug(TAG, "sendMessage enter");
        mQueue.addLast(msg);
        notifyAll();
    }

    public synchronized int size() {
        return mQueue.size();
    }

    /**
     * An inner, non-static class, so each message is created through a queue instance, as
     * createMessage does.
     */
    public class ReqMessage {
        public int mMsgType;
        public Object mData;
    }

}
