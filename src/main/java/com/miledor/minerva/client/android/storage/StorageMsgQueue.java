/*
 * Keeps a FIFO of upload and download messages between senders and the StorageHandler thread, and
 * every method that touches it is synchronized on the queue. sendMessage appends and wakes
 * waiters; getMessage blocks until a message arrives or notifyDestroy is called, and after that it
 * returns null even if messages remain.
 */
package com.miledor.minerva.client.android.storage;

import com.miledor.minerva.client.android.util.Logger;

import java.util.LinkedList;

public class StorageMsgQueue {
  private static final String TAG = "PushMsgQueue";

  public static final int MSG_TYPE_UPLOAD = 1;
  public static final int MSG_TYPE_DOWNLOAD = 2;

  private boolean isNotifyDestroyed;
  private LinkedList<StorageMessage> mQueue;

  StorageMsgQueue() {
    mQueue = new LinkedList<StorageMessage>();
  }

  /**
   * Returns null for any other type, and never enqueues the message itself.
   */
  public StorageMessage createMessage(int msgType, Object data) {
    StorageMessage msg = null;
    switch (msgType) {
      case StorageMsgQueue.MSG_TYPE_UPLOAD:
      case StorageMsgQueue.MSG_TYPE_DOWNLOAD:
        msg = new StorageMessage();
        msg.mMsgType = msgType;
        msg.mData = data;
        break;
    }
    return msg;
  }

  public synchronized void notifyDestroy() {
    isNotifyDestroyed = true;
    notifyAll();
  }

  public synchronized StorageMessage getMessage() {
    Logger.debug(TAG, "getMessage enter queue size = " + size());
    while (mQueue.size() <= 0 && !isNotifyDestroyed) {
      try {
        // The condition is checked again after each wakeup; interrupts are swallowed, so waiting
        // continues.
        wait();
      } catch (InterruptedException e) {
      }
    }

    if (isNotifyDestroyed)
      return null;

    return mQueue.removeFirst();
  }

  public synchronized void sendMessage(StorageMessage msg) {
    Logger.debug(TAG, "sendMessage enter");
    mQueue.addLast(msg);
    notifyAll();
  }

  public synchronized int size() {
    return mQueue.size();
  }

  public class StorageMessage {
    public int mMsgType;
    public Object mData;
  }
}
