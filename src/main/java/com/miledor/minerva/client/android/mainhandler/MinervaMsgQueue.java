/*
 * Blocking FIFO queue between sending threads and the handler thread: sendMessage appends and
 * wakes waiters, and getMessage waits until a message arrives or the queue is destroyed.
 * Destruction is permanent, so from then on getMessage returns null even while messages are still
 * queued.
 */
package com.miledor.minerva.client.android.mainhandler;

import com.miledor.minerva.client.android.util.Logger;

import java.util.LinkedList;

/**
 * Main message queue for the main handler thread.
 *
 */
public class MinervaMsgQueue {
	
	private static final String TAG = "PushMsgQueue";
	
	/**
	 * Two groups, request types 0x01 to 0x07 and lifecycle types 0x65 to 0x68; createMessage
	 * accepts only these eleven.
	 */
	public static final int MSG_TYPE_REGISTER = 0x01;
	public static final int MSG_TYPE_UNREGISTER = 0x02;
	public static final int MSG_TYPE_UPSTREAM = 0x03;
	public static final int MSG_TYPE_P2P = 0x04;
	public static final int MSG_TYPE_UPDATE_DEVICE_TOKEN = 0x05;
	public static final int MSG_TYPE_SET_MSG_LSR = 0x06;
	public static final int MSG_TYPE_CLEAR_MSG_LSR = 0x07;
	
	public static final int MSG_TYPE_INIT = 0x65;
	public static final int MSG_TYPE_FORGROUND = 0x66;
	public static final int MSG_TYPE_BACKGROUND = 0x67;
	public static final int MSG_TYPE_UNREGISTERED = 0x68;
	
	private LinkedList<MinervaMessage> mQueue = new LinkedList<MinervaMessage>();
	
	private boolean isNotifyDestroyed = false;
	
	public class MinervaMessage {
		public int mMsgType;
		public Object mData;
	}
	
	/**
	 * Package-private, so only code in this package creates queues.
	 */
	MinervaMsgQueue() {
		
	}
	
	public MinervaMessage createMessage(int msgType, Object data) {
		switch (msgType) {
		case MSG_TYPE_REGISTER:
		case MSG_TYPE_UNREGISTER:
		case MSG_TYPE_UPSTREAM:
		case MSG_TYPE_P2P:
		case MSG_TYPE_UPDATE_DEVICE_TOKEN:
		case MSG_TYPE_SET_MSG_LSR:
		case MSG_TYPE_CLEAR_MSG_LSR:
			
		case MSG_TYPE_INIT:
		case MSG_TYPE_FORGROUND:
		case MSG_TYPE_BACKGROUND:
		case MSG_TYPE_UNREGISTERED:
			MinervaMessage msg = new MinervaMessage();
			msg.mMsgType = msgType;
			msg.mData = data;
			return msg;
		}
		
		return null;
	}
	
	public synchronized void notifyDestroy() {
		isNotifyDestroyed = true;
		notifyAll();
	}
	
	public synchronized MinervaMessage getMessage() {
		Logger.debug(TAG, "getMessage enter queue size = " + size());
		
		// Interrupts are swallowed and the loop checks again, so a waiting caller returns only on
		// a new message or on destruction.
		while (mQueue.size() <= 0 && !isNotifyDestroyed) {
			try {
				wait();
			} catch (InterruptedException ie) { 
			}
		}
		
		// Checked before the queue, so pending messages are dropped once the queue is destroyed.
		if (isNotifyDestroyed) {
			return null;
		}
		
		return mQueue.removeFirst();
	}
	
	public synchronized void sendMessage(MinervaMessage msg) {
		Logger.debug(TAG, "sendMessage enter");
		
		mQueue.addLast(msg);
		notifyAll();
	}
	
	public synchronized int size() {
		return mQueue.size();
	}
}
