/*
 * Public entry point of the client: it keeps the app context and package name in static fields,
 * reads registration state from MinervaDataManager, builds protocol requests and posts them to the
 * MinervaHandler, NotiHandler or StorageHandler queues instead of doing the work itself. A context
 * must be stored first, through init, setContext or the constructor, because getInstance returns
 * null until then. The registration, send and transfer methods also return early without a
 * context. Send and transfer calls return a random UUID as soon as the message is queued.
 * Registration results go to the listener held by ReqHandler.
 */
package com.miledor.minerva.client.android;

import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.miledor.minerva.client.android.data.MinervaDataManager;
import com.miledor.minerva.client.android.mainhandler.MinervaHandler;
import com.miledor.minerva.client.android.mainhandler.MinervaMsgQueue;
import com.miledor.minerva.client.android.notihandler.NotiHandler;
import com.miledor.minerva.client.android.notihandler.NotiMsgQueue;
import com.miledor.minerva.client.android.protocol.MinervaProtocol;
import com.miledor.minerva.client.android.protocol.cs.device.register.DeviceRegReq;
import com.miledor.minerva.client.android.protocol.cs.device.unregister.DeviceUnregReq;
import com.miledor.minerva.client.android.protocol.cs.device.update.token.DeviceTokenUpdateReq;
import com.miledor.minerva.client.android.protocol.msg.p2p.SendP2PMsgReq;
import com.miledor.minerva.client.android.protocol.msg.upstream.SendUpstreamMsgReq;
import com.miledor.minerva.client.android.reqhandler.ReqHandler;
import com.miledor.minerva.client.android.storage.StorageHandler;
import com.miledor.minerva.client.android.storage.StorageMsgQueue;
import com.miledor.minerva.client.android.util.Logger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class MinervaManager {	
	
	/* register/unregister  */
	private static final String TAG = "MinervaManager";
	
	/**
	 * Created lazily by getInstance. The static context and pkgName below are shared by every
	 * caller and are overwritten by init and setContext.
	 */
	private static MinervaManager instance = null;
	/**
	 * Every context null check in this class reads this field. It stays null until init,
	 * setContext or the constructor stores a context.
	 */
	private static Context context = null;
	private static String pkgName = null;
	
	/**
	 * A single shared observer, so init can remove and re-add the same object and repeated init
	 * calls leave exactly one registration.
	 */
	private static AppLifecycleListener lifecycleListener = new AppLifecycleListener();
	
	/**
	 * Key names that match the parameters of DeviceRegisterResultListener.onRegisterResult.
	 */
	public static final String FIELD_RESULT_CODE = "resultCode";
	public static final String FIELD_RESULT_REG_ID = "deviceRegId";	
	public static final String FIELD_RESULT_MSG = "resultMsg";	
	
	/* incoming message  */
	public static final int MSG_TYPE_DOWNSTREAM = 1;
	/**
	 * Incoming message type values. They are separate from MinervaMsgQueue.MSG_TYPE_P2P, which
	 * sendP2PMsg uses for outgoing requests.
	 */
	public static final int MSG_TYPE_P2P = 2;
	
	public static final String FIELD_MSG_TYPE = "type"; 
	public static final String FIELD_MSG_SENDER = "sender";  
	public static final String FIELD_MSG_DATA = "data";
	public static final String FIELD_MSG_SERVER_TIME = "serverTime";
	public static final String FIELD_ENCRYPTED_MSG = "encryptedMsg";
	
	public static final String FIELD_MSG_NOTI_TITLE = "notiTitle";
	public static final String FIELD_MSG_NOTI_BODY = "notiBody";
	

	/* connectivity status*/
	public static final int MINERVA_GATE_CONNECTIVITY_INIT = 30001;
	/**
	 * Appended to serverHost in registerDevice, so a host "abc" becomes the push server URL
	 * "abc:9082".
	 */
	public static final int MINERVA_GATE_DEVICE_PORT = 9082;
	
	
	/* singleton pattern */
	public static MinervaManager getInstance() {
		// Returns null instead of throwing, so callers must check the result before using it.
		if (context == null) {
			// context is not set
			Logger.error(TAG, "should call MinervaManager.init() at the onCreate() in the application ");
			return null;
		}

		// The constructor gets the static context back, so it only writes the same context and
		// package name again.
		if (instance == null) {
			instance = new MinervaManager(context);
		}
		return instance;
	}

	private MinervaManager(Context context) {
		MinervaManager.context = context;
		pkgName = context.getPackageName();
	}

	/**
	 * Stores only the context and package name. Unlike init, it neither attaches the lifecycle
	 * observer nor posts MSG_TYPE_INIT.
	 */
	public static void setContext(Context context){
		// This is enough for getInstance to succeed, since getInstance checks only the static
		// context.
		MinervaManager.context = context;
		pkgName = context.getPackageName();
	}

	/* register/unregister  */	
	public void setRegisterResultListener(DeviceRegisterResultListener listener){
		// ReqHandler holds this listener directly, so it takes effect at once, unlike
		// setMsgListener, which goes through the queue.
		ReqHandler.getInstance().setRegisterResultListener(listener);
	}
	
	public void clearRegisterResultListener(){
		ReqHandler.getInstance().clearRegisterResultListener();
	}
	
	/* incoming message  */
	public void setMsgListener(MessageListener listener){
		Logger.debug(TAG, "setMsgListener enter");
		
		// The listener travels in the queued message (extras[0]). It takes effect only
		// once the handler processes that message, so messages handled earlier do not reach it.
		Object []extras = new Object[1];
		extras[0] = listener;
		MinervaMsgQueue msgQ = MinervaHandler.getInstance().getMessageQueue();
		msgQ.sendMessage(msgQ.createMessage(MinervaMsgQueue.MSG_TYPE_SET_MSG_LSR, extras));
	}
	
	public void clearMsgListener(){
		Logger.debug(TAG, "clearMsgListener enter");
		
		MinervaMsgQueue msgQ = MinervaHandler.getInstance().getMessageQueue();
		// Also queued, so the clear takes effect only when the handler processes this message.
		msgQ.sendMessage(msgQ.createMessage(MinervaMsgQueue.MSG_TYPE_CLEAR_MSG_LSR, null));
	}

	/* Logic */
	
	public void setDeviceToken(String deviceToken) {
		Logger.debug(TAG, "setDeviceToken enter deviceToken="	+ deviceToken);

		MinervaDataManager dataManager = MinervaDataManager.getInstance();
		
		// Before registration the token is only stored, and registerDevice later reads it into its
		// request. After registration a changed token is stored and an update request is queued.
		// For example, stored "A" and new "B" stores "B" and queues an update with token "B".
		String deviceRegId = dataManager.getDeviceRegId();
		if (deviceRegId == null){
			dataManager.setDeviceToken(deviceToken);
			return;
		}
		
		// Objects.equals treats two nulls as equal, so a repeated null token sends nothing either.
		if (Objects.equals(deviceToken, dataManager.getDeviceToken())) {
			return;
		}

		dataManager.setDeviceToken(deviceToken);

		String serviceId = dataManager.getServiceId();

		DeviceTokenUpdateReq request = new DeviceTokenUpdateReq();
		request.setServiceId(serviceId);
		request.setDeviceType(MinervaProtocol.DEVICE_TYPE_ANDROID);
		request.setDeviceRegId(deviceRegId);
		// A null token is stored and still sends an update request, with the request's token left
		// unset.
		if (deviceToken != null) {
			request.setToken(deviceToken);
		}

		Object[] extras = new Object[1];
		extras[0] = request;

		MinervaMsgQueue msgQ = MinervaHandler.getInstance().getMessageQueue();
		msgQ.sendMessage(msgQ.createMessage(MinervaMsgQueue.MSG_TYPE_UPDATE_DEVICE_TOKEN, extras));
	}
	
	public void enableNotificationTracking(Map<String, String> notiData) {
		Logger.debug(TAG, "enableNotificationTracking enter");

		// A missing context drops the call after logging, without queuing anything.
		if (context == null) {
			// context is not set
			Logger.error(TAG, "context is null!");
			return;
		}
		
		Object []extras = new Object[1];
		extras[0] = notiData;
		
		// The map itself is queued to NotiHandler. The context check above is the only
		// validation.
		NotiMsgQueue.NotiMessage notiMsg = new NotiMsgQueue.NotiMessage();
		notiMsg.mMsgType = NotiMsgQueue.MSG_TYPE_ENABLE_NOTI_TRACK;
		notiMsg.mData = notiData;

		NotiMsgQueue msgQ = NotiHandler.getInstance().getMessageQueue();
		msgQ.enQ(notiMsg);
	}
	
	public void registerDevice(String serverHost, String serviceId, String deviceRegName) {
		Logger.debug(TAG, "registerDevice enter");
		
		if (context == null) {
			// context is not set
			Logger.error(TAG, "context is null!");
			return;
		}		
		
		MinervaDataManager dataManager = MinervaDataManager.getInstance();
		
		// The port is always appended, so serverHost must not already carry one.
		String pushServerUrl = serverHost + ":" + MINERVA_GATE_DEVICE_PORT;
		// The request's macAddress field is filled from getUniqueAppId.
		String macAddress = dataManager.getUniqueAppId();
		String phoneNumber = dataManager.getPhoneNumber();
		// May have been stored by setDeviceToken before registration. When null it is left out of
		// the request.
		String deviceToken = dataManager.getDeviceToken();
		
		DeviceRegReq request = new DeviceRegReq();
		request.setServiceId(serviceId);
		request.setMacAddress(macAddress);
		request.setDeviceType(MinervaProtocol.DEVICE_TYPE_ANDROID);
		request.setPhoneNumber(phoneNumber);
		request.setPushServerUrl(pushServerUrl);
		// Optional fields are set only when non-null, so the request keeps its defaults otherwise.
		if (deviceRegName != null){
			request.setDeviceRegName(deviceRegName);
		}
		if (deviceToken != null) {
			request.setToken(deviceToken);
		}

		// extras[0] is the request, extras[1] is the package name.
		Object[] extras = new Object[2];
		extras[0] = request;
		extras[1] = pkgName;
		
		MinervaMsgQueue msgQ = MinervaHandler.getInstance().getMessageQueue();
		msgQ.sendMessage(msgQ.createMessage(MinervaMsgQueue.MSG_TYPE_REGISTER, extras));
	}
	
	public void unregisterDevice(String serviceId) {
		Logger.debug(TAG, "unregisterDevice enter");
		
		if (context == null) {
			// context is not set
			Logger.error(TAG, "context is null!");
			return;
		}

		MinervaDataManager dataManager = MinervaDataManager.getInstance();		
		
		// This ID is not checked: when nothing is registered, the request is still queued with a
		// null deviceRegId.
		String deviceRegId = dataManager.getDeviceRegId();
		
		Object []extras = new Object[2];
		
		DeviceUnregReq request = new DeviceUnregReq();
		request.setServiceId(serviceId);
		request.setDeviceRegId(deviceRegId);
		
		extras[0] = request;
		extras[1] = pkgName;
		
		MinervaMsgQueue msgQ = MinervaHandler.getInstance().getMessageQueue();
		msgQ.sendMessage(msgQ.createMessage(MinervaMsgQueue.MSG_TYPE_UNREGISTER, extras));
	}
	
	/**
	 * Returns true only when both stored IDs exist and equal the arguments, for example stored
	 * ("s1","d1") against ("s1","d2") gives false.
	 */
	public boolean isDeviceAppRegister(String serviceId, String deviceRegId) {
		Logger.debug(TAG, "unregisterDevice enter");
		
		if (context == null) {
			// context is not set
			Logger.error(TAG, "context is null!");
			return false;
		}

		MinervaDataManager dataManager = MinervaDataManager.getInstance();
		
		String currServiceId = dataManager.getServiceId();
		String currDeviceRegId = dataManager.getDeviceRegId();
		
		if (currServiceId == null || currDeviceRegId == null) {
			return false;
		}
		
		// equals is called on the stored values, so null arguments give false instead of throwing.
		if (!currServiceId.equals(serviceId) || !currDeviceRegId.equals(deviceRegId)) {
			return false;
		}		

		return true;		
	}
	
	public String sendUpstreamMsg(String data, String serverRegId) {
		Logger.debug(TAG, "sendUpstreamMsg enter");

		if (context == null) {
			// context is not set
			Logger.error(TAG, "context is null!");
			return null;
		}

		if (pkgName == null) {
			// package is not set
			Logger.error(TAG, "not initialized!");
			return null;
		}

		MinervaDataManager dataManager = MinervaDataManager.getInstance();

		String serviceId = dataManager.getServiceId();
		String deviceRegId = dataManager.getDeviceRegId();
		// Sending requires registration; both IDs come from the data manager, not from the caller.
		if (serviceId == null || deviceRegId == null) {
			// not yet registered
			Logger.error(TAG, "not yet registered!!");
			return null;
		}

		// A non-null return means only that the request was queued. The same ID is set on the
		// request.
		String msgId = UUID.randomUUID().toString();

		// extras[0] is the request, extras[1] is the package name.
		Object []extras = new Object[2];

		SendUpstreamMsgReq request = new SendUpstreamMsgReq();
		request.setServiceId(serviceId);
		request.setData(data);
		request.setDeviceRegId(deviceRegId);
		request.setServerRegId(serverRegId);
		request.setMsgId(msgId);
		
		extras[0] = request;
		extras[1] = pkgName;

		MinervaMsgQueue msgQ = MinervaHandler.getInstance().getMessageQueue();
		msgQ.sendMessage(msgQ.createMessage(MinervaMsgQueue.MSG_TYPE_UPSTREAM, extras));
		
		Logger.debug(TAG, "sendupstream msgId = " + msgId);

		return msgId;
	}
	
	/**
	 * Convenience overload: queue support on and no notification title or body.
	 */
	public String sendP2PMsg(String data,  ArrayList<String> deviceRegIds) {
		return sendP2PMsg(data, deviceRegIds, true, null, null);
	}

	public String sendP2PMsg(String data,  ArrayList<String> deviceRegIds, boolean supportsMsgQ, String notiTitle, String notiBody) {
		Logger.debug(TAG, "sendP2PMsg enter");

		if (context == null) {
			// context is not set
			Logger.error(TAG, "context is null!");
			return null;
		}

		if (pkgName == null) {
			// package is not set
			Logger.error(TAG, "not initialized!");
			return null;
		}

		MinervaDataManager dataManager = MinervaDataManager.getInstance();

		String serviceId = dataManager.getServiceId();
		String deviceRegId = dataManager.getDeviceRegId();
		if (serviceId == null || deviceRegId == null) {
			// not yet registered
			Logger.error(TAG, "not yet registered!!");
			return null;
		}

		String msgId = UUID.randomUUID().toString();
		
		// extras[0] is the request and extras[1] is the package name, the same layout as
		// sendUpstreamMsg.
		Object []extras = new Object[2];

		SendP2PMsgReq request = new SendP2PMsgReq();
		request.setServiceId(serviceId);
		request.setData(data);
		request.setDeviceRegId(deviceRegId);
		request.setDeviceRegIds(deviceRegIds);
		request.setMsgId(msgId);
		// The boolean becomes the protocol's int flag, 1 for true and 0 for false.
		request.setSupportMsgQ(supportsMsgQ?1:0);
		if (notiTitle != null){
			request.setNotiTitle(notiTitle);
		}
		if (notiBody != null){
			request.setNotiBody(notiBody);
		}
		
		extras[0] = request;
		extras[1] = pkgName;

		MinervaMsgQueue msgQ = MinervaHandler.getInstance().getMessageQueue();
		// The generated msgId is returned right after queuing, before the handler sends anything.
		msgQ.sendMessage(msgQ.createMessage(MinervaMsgQueue.MSG_TYPE_P2P, extras));
		
		Logger.debug(TAG, "sendP2PMsg msgId = " + msgId);

		return msgId;
	}
	
    /**
     * Unlike getInstance, this never returns early for lack of a context: the context is stored
     * before any other step.
     */
    public static void init(Context context)
    {
		Logger.error(TAG, "init enter");

    	MinervaManager.context = context;
    	pkgName = context.getPackageName();
    	
		// Removing first keeps a repeated init from registering the observer twice. A newly added
		// observer is brought up to the current state, so in a started process it posts a
		// foreground message at once.
		ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleListener);
		ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener);
		
		MinervaDataManager dataManager = MinervaDataManager.getInstance();
		String serviceId = dataManager.getServiceId();
		String deviceRegId = dataManager.getDeviceRegId();
		
		// Without a stored serviceId and deviceRegId, no INIT message is posted, but the context
		// and observer stay set.
		if (serviceId == null || deviceRegId == null) {
			// not yet registered
			Logger.error(TAG, "not yet registered!!");
			return;
		}
		
		MinervaMsgQueue msgQ = MinervaHandler.getInstance().getMessageQueue();
		// Queued only for a registered device, after the lifecycle observer is attached.
		msgQ.sendMessage(msgQ.createMessage(MinervaMsgQueue.MSG_TYPE_INIT, false));
    }
    
    //-- Storage
	public void setStorageTransferListener(StorageTransferListener listener){
		// StorageHandler holds the listener directly, with no queued message.
		StorageHandler.getInstance().setStorageTransferListener(listener);
	}
	
	public void clearStorageTransferListener(){
		StorageHandler.getInstance().clearStorageTransferListener();
	}
	   
	/**
	 * Same guards as the send methods: no context, no package name or no registration gives null
	 * and queues nothing.
	 */
	public String uploadFile(String receiverId, Path localPath, String targetFileName) {
		Logger.debug(TAG, "uploadFile enter");

		if (context == null) {
			// context is not set
			Logger.error(TAG, "context is null!");
			return null;
		}

		if (pkgName == null) {
			// package is not set
			Logger.error(TAG, "not initialized!");
			return null;
		}

		MinervaDataManager dataManager = MinervaDataManager.getInstance();

		String serviceId = dataManager.getServiceId();
		String deviceRegId = dataManager.getDeviceRegId();
		if (serviceId == null || deviceRegId == null) {
			// not yet registered
			Logger.error(TAG, "not yet registered!!");
			return null;
		}
		
		// Returned to the caller once the upload message is queued.
		String transferId = UUID.randomUUID().toString();

		// extras: receiverId, then localPath, then targetFileName.
		Object []extras = new Object[3];
		extras[0] = receiverId;
		extras[1] = localPath;
		extras[2] = targetFileName;
		

		StorageMsgQueue msgQ = StorageHandler.getInstance().getMessageQueue();
		msgQ.sendMessage(msgQ.createMessage(StorageMsgQueue.MSG_TYPE_UPLOAD, extras));
		
		return transferId;
	}
	
	public String downloadFile(String senderId, String fileKey, Path localPath, String targetFileName) {
		Logger.debug(TAG, "downloadFile enter");

		if (context == null) {
			// context is not set
			Logger.error(TAG, "context is null!");
			return null;
		}

		if (pkgName == null) {
			// package is not set
			Logger.error(TAG, "not initialized!");
			return null;
		}

		MinervaDataManager dataManager = MinervaDataManager.getInstance();

		String serviceId = dataManager.getServiceId();
		String deviceRegId = dataManager.getDeviceRegId();
		if (serviceId == null || deviceRegId == null) {
			// not yet registered
			Logger.error(TAG, "not yet registered!!");
			return null;
		}
		
		// Generated and returned the same way as in uploadFile.
		String transferId = UUID.randomUUID().toString();

		// extras: senderId, fileKey, localPath, then targetFileName.
		Object []extras = new Object[4];
		extras[0] = senderId;
		extras[1] = fileKey;
		extras[2] = localPath;
		extras[3] = targetFileName;

		StorageMsgQueue msgQ = StorageHandler.getInstance().getMessageQueue();
		msgQ.sendMessage(msgQ.createMessage(StorageMsgQueue.MSG_TYPE_DOWNLOAD, extras));
		
		return transferId;
	}
	
	/**
	 * Only stored. The requests built in this class set MinervaProtocol.DEVICE_TYPE_ANDROID
	 * themselves.
	 */
	public void setDeviceType(int deviceType) {
		MinervaDataManager dataManager = MinervaDataManager.getInstance();
		dataManager.setDeviceType(deviceType);
	}
	
	/**
	 * Null until init, setContext or getInstance's constructor has stored a context.
	 */
	public static Context getContext() {
		return context;
	}
	
	public static String getPkgName() {
		return pkgName;
	}
}
