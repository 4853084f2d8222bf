package com.miledor.minerva.client.android.storage;

import com.miledor.minerva.client.android.util.Logger;

import java.util.LinkedList;

/**
 * Upload queue that manages upload request.
 *
 */
public class UploadQueue {
    private static final String TAG = "UpChannelReadyQueue";
    private LinkedList<UploadMessage> mQueue = new LinkedList<UploadMessage>();
    private Object mQLock = new Object();
    private boolean isNotifyDestroyed;
    
    public static class UploadMessage{
        public int mMsgType;
        public Object[] mArgv;
    }
    
    public final static int TYPE_CHANNEL_READY = 1;
    public final static int TYPE_CHANNEL_BROKEN = 2;
    public final static int TYPE_PROGRESS = 3;
    public final static int TYPE_MISSED = 4;
    public final static int TYPE_COMPLETED = 5;
    public final static int TYPE_FAIL = 11;
    
    UploadQueue() {
        
    }
    
    /**
     * Inserts upload message in queue.
     * @param element UploadMessage
     */
    public void enQ(UploadMessage element){
        synchronized(mQLock) {
            mQueue.addLast(element);
            mQLock.notifyAll();
        }
    }

    /**
     * Get first element from upload message queue.
     * @return UploadMessage or null once the queue is destroyed
     */
    public UploadMessage deQ(){
        Logger.debug(TAG, "getMessage enter queue size = " + this.size());
        synchronized(mQLock) {
            // The condition is rechecked after each wakeup, so a spurious wakeup never pops from
            // an empty list.
            while(mQueue.size() <= 0 && !isNotifyDestroyed) {
                try {
                    mQLock.wait();
                } catch (InterruptedException ie) {
                }
            }
            // Destroy takes priority over pending messages: null is returned even when the list is
            // not empty.
            if (isNotifyDestroyed) {
                return null;
            }
            return mQueue.removeFirst();
        }
    }
    
    public void notifyDestroy() {
        synchronized (mQLock) {
            isNotifyDestroyed = true;
            mQLock.notifyAll();
        }
    }
    
    /**
     * Gets count of upload message in the queue.
     * @return queue size
     */
    public synchronized int size() {
        // Takes the instance monitor, then mQLock. deQ calls this before taking mQLock, so the
        // lock order stays the same.
        synchronized(mQLock) {
            return mQueue.size();
        }
    }
}
