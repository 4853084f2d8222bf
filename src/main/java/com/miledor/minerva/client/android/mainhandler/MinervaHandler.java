/*
 * Runs one worker thread that takes messages from its MinervaMsgQueue in order and dispatches each
 * by type. Registration, unregistration and device-token messages are re-posted to ReqHandler's
 * queue, upstream and P2P requests go straight to ChannelManager, and listener messages go to
 * ChannelClient. Init, foreground and background messages open or release the channel using the
 * stored channel URL and track a static foreground flag. Background and unregistered messages
 * destroy the queue, which ends the thread; the next getInstance call then builds a new thread
 * with a fresh queue.
 */
package com.miledor.minerva.client.android.mainhandler;

import com.miledor.minerva.client.android.MessageListener;
import com.miledor.minerva.client.android.channel.ChannelClient;
import com.miledor.minerva.client.android.channel.ChannelManager;
import com.miledor.minerva.client.android.data.MinervaDataManager;
import com.miledor.minerva.client.android.protocol.msg.p2p.SendP2PMsgReq;
import com.miledor.minerva.client.android.protocol.msg.upstream.SendUpstreamMsgReq;
import com.miledor.minerva.client.android.reqhandler.ReqHandler;
import com.miledor.minerva.client.android.reqhandler.ReqMsgQueue;
import com.miledor.minerva.client.android.util.Logger;

/**
 * Main handler thread in the device client app.
 * <p>All the requests from components in device client
 * app will be finally handled by this thread with
 * a message queue.
 *
 */
public class MinervaHandler extends Thread {
	
	private static final String TAG = "MinervaHandler";
	private static final long RCVED_MSG_MAX_PERIOD = 10 * 60 * 1000;
	
	private MinervaMsgQueue mMsgQueue = new MinervaMsgQueue();
	
	private static MinervaHandler instance = null;
	/**
	 * Static, so the foreground state outlives one handler thread and is seen by the next
	 * instance.
	 */
	private static boolean isForground = false;
	
	/**
	 * A finished thread cannot be restarted, so a dead instance is replaced by a new one, which
	 * also brings a new, undestroyed queue; messages sent to the old queue are not carried over.
	 */
	public static MinervaHandler getInstance() {
		Logger.debug(TAG, "getInstance enter");
		
		if (instance == null || !instance.isAlive()) {
			instance = new MinervaHandler();
		}
		
		if (!instance.isAlive()) {
			instance.start();
		}
		
		return instance;
	}
	
	private MinervaHandler() {
		super(TAG);
	}
	

	@Override
	public void run() {
		Logger.debug(TAG, "run enter");
		
		// Messages are handled one at a time on this thread, so the handlers never run
		// concurrently with each other.
		while (true) {
			MinervaMsgQueue.MinervaMessage message = mMsgQueue.getMessage();
			
			// Quit thread when the message queue has been destroyed
			if (message == null) {
				break;
			} else {
				handleMsg(message);
			}
		}
	}
	
	private void handleMsg(MinervaMsgQueue.MinervaMessage msg) {
		Logger.debug(TAG, "handleMsg enter");
		
		// Types with no case here are ignored; createMessage already returns null for unknown
		// types.
		switch(msg.mMsgType) {
		case MinervaMsgQueue.MSG_TYPE_REGISTER:
			Logger.debug(TAG, "handleIntent MSG_TYPE_REGISTER");
			registerDevice(msg.mData);
			break;
		case MinervaMsgQueue.MSG_TYPE_UNREGISTER:
			Logger.debug(TAG, "handleIntent MSG_TYPE_UNREGISTER");
			unregisterDevice(msg.mData);
			break;
		case MinervaMsgQueue.MSG_TYPE_UPSTREAM:
			Logger.debug(TAG, "handleIntent MSG_TYPE_UPSTREAM");
			sendUpstream(msg.mData);
			break;
		case MinervaMsgQueue.MSG_TYPE_P2P:
			Logger.debug(TAG, "handleIntent MSG_TYPE_P2P");
			sendP2P(msg.mData);
			break;
		case MinervaMsgQueue.MSG_TYPE_UPDATE_DEVICE_TOKEN:
			Logger.debug(TAG, "handleIntent MSG_TYPE_UPDATE_DEVICE_TOKEN");
			updateDeviceToken(msg.mData);
			break;
		case MinervaMsgQueue.MSG_TYPE_SET_MSG_LSR:
			Logger.debug(TAG, "handleIntent MSG_TYPE_SET_MSG_LSR");
			setMsgListener(msg.mData);
			break;
		case MinervaMsgQueue.MSG_TYPE_CLEAR_MSG_LSR:
			Logger.debug(TAG, "handleIntent MSG_TYPE_CLEAR_MSG_LSR");
			clearMsgListener(msg.mData);
			break;
			
		case MinervaMsgQueue.MSG_TYPE_INIT:
			Logger.error(TAG, "handleIntent MSG_TYPE_INIT");
			onInit(msg.mData);
			break;
		case MinervaMsgQueue.MSG_TYPE_FORGROUND:
			Logger.debug(TAG, "handleIntent MSG_TYPE_FORGROUND");
			onForground(msg.mData);
			break;
		case MinervaMsgQueue.MSG_TYPE_BACKGROUND:
			Logger.debug(TAG, "handleIntent MSG_TYPE_BACKGROUND");
			onBackground();
			break;
		case MinervaMsgQueue.MSG_TYPE_UNREGISTERED:
			Logger.debug(TAG, "handleIntent MSG_TYPE_UNREGISTERED");
			finalizeDeviceApp();
			break;
		}
	}
	
	/**
	 * data must be a Boolean; when it is false nothing happens, so the foreground flag keeps its
	 * current value and no channel is set up.
	 */
	private void onInit(Object data) {
		Logger.error(TAG, "onInit enter");
		
		boolean isForground = (Boolean) data;
		if (isForground) {
			MinervaHandler.isForground = isForground;
			
			String channelUrl = MinervaDataManager.getInstance().getChannelUrl();
			// Without a stored channel URL there is nothing to connect to, so channel setup is
			// skipped.
			if (channelUrl == null) {
				return;
			}
			
			// Start receiving msg.
			ChannelManager.getInstance().setupChannel(channelUrl);
		}
	}
	
	/**
	 * data is not used; unlike onInit, this always marks the app as foreground.
	 */
	private void onForground(Object data) {
		    
		isForground = true;
				
		String channelUrl = MinervaDataManager.getInstance().getChannelUrl();
		if (channelUrl == null) {
			return;
		}
		
		// Start receiving msg.
		ChannelManager.getInstance().setupChannel(channelUrl);
	}
	
	/**
	 * Destroying the queue makes the next getMessage return null, so run exits and any messages
	 * still queued are dropped; a later getInstance call starts a fresh thread.
	 */
	private void onBackground() {
		isForground = false;
		
		releaseChannel();
		
		// Release related resources.
		ReqHandler.getInstance().notifyDestroy();
		mMsgQueue.notifyDestroy();
	}
	
	/**
	 * Same teardown as going to background, plus releasing the data manager, but the foreground
	 * flag is left unchanged.
	 */
	private void finalizeDeviceApp() {
		
		// Release related resources.
		releaseChannel();
		ReqHandler.getInstance().notifyDestroy();
		mMsgQueue.notifyDestroy();
		MinervaDataManager.getInstance().release();
	}
		
	private void releaseChannel() {
		Logger.debug(TAG, "releaseChannel enter");
		
		ChannelManager.getInstance().releaseChannel();
	}
	
	/**
	 * Re-posts the data to ReqHandler's queue under the matching type, as unregisterDevice and
	 * updateDeviceToken do; if createMessage returns null, nothing is sent.
	 */
	private void registerDevice(Object data) {
		Logger.debug(TAG, "registerDevice enter");
		
		ReqHandler reqHandler = ReqHandler.getInstance();
		ReqMsgQueue queue = reqHandler.getMessageQueue();
		ReqMsgQueue.ReqMessage msg = queue.createMessage(ReqMsgQueue.MSG_TYPE_REGISTER, data);
		if (msg != null) {
			queue.sendMessage(msg);
		}
	}
	
	private void unregisterDevice(Object data) {
		Logger.debug(TAG, "unregisterDevice enter");
		
		ReqHandler reqHandler = ReqHandler.getInstance();
		ReqMsgQueue queue = reqHandler.getMessageQueue();
		ReqMsgQueue.ReqMessage msg = queue.createMessage(ReqMsgQueue.MSG_TYPE_UNREGISTER, data);
		if (msg != null) {
			queue.sendMessage(msg);
		}
	}
	
	private void sendUpstream(Object data) {
		Logger.debug(TAG, "sendUpstream enter");
		
		// data is expected to be an Object[] whose first element is the request; any other shape
		// throws a ClassCastException on this thread.
		Object[] params = (Object[]) data;
		SendUpstreamMsgReq req = (SendUpstreamMsgReq) params[0];
		
		ChannelManager.getInstance().sendRequest(req);
	}
	
	private void sendP2P(Object data) {
		Logger.debug(TAG, "sendP2P enter");
		
		Object[] params = (Object[]) data;
		SendP2PMsgReq req = (SendP2PMsgReq) params[0];
		
		ChannelManager.getInstance().sendRequest(req);
	}
	
	private void updateDeviceToken(Object data) {
		Logger.debug(TAG, "updateDeviceToken enter");
		
		ReqHandler reqHandler = ReqHandler.getInstance();
		ReqMsgQueue hQueue = reqHandler.getMessageQueue();
		ReqMsgQueue.ReqMessage msg = hQueue.createMessage(ReqMsgQueue.MSG_TYPE_UPDATE_DEVICE_TOKEN, data);
		if (msg != null) {
			hQueue.sendMessage(msg);
		}
	}
	
	private void setMsgListener(Object data) {
		Logger.debug(TAG, "setMsgListener enter");
		
		// As with the send methods, the listener is the first element of an Object[].
		Object[] params = (Object[]) data;
		
		MessageListener listener = (MessageListener) params[0];
		ChannelClient client = ChannelClient.getInstance();
		client.setMsgListener(listener);
	}
	
	/**
	 * data is ignored here.
	 */
	private void clearMsgListener(Object data) {
		Logger.debug(TAG, "clearMsgListener enter");
		
		ChannelClient client = ChannelClient.getInstance();
		client.clearMsgListener();
	}
	
	/**
	 * Callers create and send messages through this queue to have them handled on this thread.
	 */
	public MinervaMsgQueue getMessageQueue() {
		return mMsgQueue;
	}
	
	public boolean isAppForground() {
		return isForground;
	}
}
