/*
 * Blocking FIFO of download messages between producer threads and one consumer: enQ appends and
 * wakes waiters, and deQ waits until a message arrives or notifyDestroy is called. Once destroyed,
 * deQ returns null even if messages remain, which is how the handler's run loop ends.
 */
package com.miledor.minerva.client.android.storage;

import com.miledor.minerva.client.android.util.Logger;

import java.util.LinkedList;

public class DownloadQueue {
    /**
     * Types 1 to 4 are posted by DownloadChannelClient and 11 to 13 by DownloadHandler; depending
     * on type, mArgv holds a channel index, a sequence and its bytes, or a list of sequences.
     */
    public static final int TYPE_CHANNEL_READY = 1;
    public static final int TYPE_CHANNEL_BROKEN = 2;
    public static final int TYPE_SEQUENCE_ING = 3;
    public static final int TYPE_MISSED_ING = 4;
    public static final int TYPE_MISS_DETECT = 11;
    public static final int TYPE_COMPLETE_DETECT = 12;
    public static final int TYPE_FAIL_DETECT = 13;

    private LinkedList<DownloadMessage> mQueue;
    private Object mQLock;
    private boolean isNotifyDestroyed;
    private static final String TAG = "UpChannelReadyQueue";

    public static class DownloadMessage {
        public int mMsgType;
        public Object[] mArgv;
    }

    DownloadQueue() {
        mQueue = new LinkedList<DownloadMessage>();
        mQLock = new Object();
    }

    public void enQ(DownloadMessage msg) {
        synchronized(mQLock) {
            mQueue.addLast(msg);
            mQLock.notifyAll();
        }
    }

    public DownloadMessage deQ() {
        Logger.debug(TAG, "getMessage enter " + "queue size = " + size());
        synchronized(mQLock) {
            // Interrupts are swallowed and the wait resumes, so only a message or notifyDestroy
            // ends it.
            while (mQueue.size() <= 0 && !isNotifyDestroyed) {
                try {
                    mQLock.wait();
                } catch (InterruptedException e) {
                }
            }
            if (isNotifyDestroyed) {
                return null;
            }
            return mQueue.removeFirst();
        }
    }

    public void notifyDestroy() {
        synchronized(mQLock) {
            isNotifyDestroyed = true;
            mQLock.notifyAll();
        }
    }

    public synchronized int size() {
        synchronized(mQLock) {
            return mQueue.size();
        }
    }
}
