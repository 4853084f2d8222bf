/*
 * Keeps one long-lived TCP channel to a push server on a dedicated thread, exchanging JSON
 * messages that each end with the separator "&#|". The run loop waits until a probe connection to
 * the gate server succeeds, connects a non-blocking SocketChannel to the stored channel URL and
 * sends a setup request. It then reads, splits and dispatches frames by their rc and cId keys
 * until the peer closes, an error occurs or the thread is interrupted, and then releases the
 * channel and reconnects. An OK setup response starts timer tasks on a shared daemon Timer that
 * send heartbeats and call removeOldMsg, and the read loop resets the channel when a heartbeat
 * goes unanswered. Delivered messages are checked for duplicates in MinervaDataManager, posted to
 * the MessageListener on the main looper (or stored as unhandled when none is set) and
 * acknowledged, with every socket write sharing one lock.
 */
package com.miledor.minerva.client.android.channel;

import android.content.Context;
import android.os.Handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miledor.minerva.client.android.MessageListener;
import com.miledor.minerva.client.android.MinervaManager;
import com.miledor.minerva.client.android.Result;
import com.miledor.minerva.client.android.data.MinervaDataManager;
import com.miledor.minerva.client.android.mainhandler.MinervaHandler;
import com.miledor.minerva.client.android.mainhandler.MinervaMsgQueue;
import com.miledor.minerva.client.android.protocol.MinervaProtocol;
import com.miledor.minerva.client.android.protocol.Request;
import com.miledor.minerva.client.android.protocol.channel.SetupDeviceChannelReq;
import com.miledor.minerva.client.android.protocol.channel.SetupDeviceChannelRes;
import com.miledor.minerva.client.android.protocol.event.KeepAliveDeviceEvent;
import com.miledor.minerva.client.android.protocol.msg.downstream.DeliverMsgReq;
import com.miledor.minerva.client.android.protocol.msg.downstream.DeliverMsgRes;
import com.miledor.minerva.client.android.protocol.msg.p2p.DeliverP2PMsgReq;
import com.miledor.minerva.client.android.protocol.msg.p2p.DeliverP2PMsgRes;
import com.miledor.minerva.client.android.protocol.msg.p2p.SendP2PMsgRes;
import com.miledor.minerva.client.android.protocol.msg.upstream.SendUpstreamMsgRes;
import com.miledor.minerva.client.android.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance runs as the channel thread; when run returns it clears the static instance, so
 * getInstance builds a new thread object for the next setupChannel, since a finished Thread cannot
 * be started again.
 */
public class ChannelClient extends Thread {

	private static final String TAG = "ChannelClient";
	/**
	 * Receive buffer of 2,097,152 bytes; unfinished frames stay in it between reads.
	 */
	private static final int INPUT_BUFFER_SIZE = 1024 * 1024 * 2;
	private static ObjectMapper mapper = new ObjectMapper();
	private static Charset charset = Charset.forName("UTF-8");
	/**
	 * The encoder keeps state and is shared by every writer, so each encode call happens inside
	 * channelWriteLock.
	 */
	private static CharsetEncoder encoder = charset.newEncoder();
	private static ChannelClient instance = null;
	/**
	 * Read-loop iterations between watchdog checks; at 100 ms per idle iteration that is about 6
	 * seconds.
	 */
	private static final int CHECK_KEEP_ALIVE_PERIOD = 60;
	/**
	 * Serialises writes from the channel thread, the timer thread and sendRequest callers so
	 * framed messages never interleave on the socket.
	 */
	private static Object channelWriteLock = new Object();
	/**
	 * Daemon Timer shared by every KeepAliveSender and OldMsgRemover; being a daemon it does not
	 * keep the process alive.
	 */
	private static Timer timer = new Timer(TAG, true);
	private boolean mFinalized = false;
	/**
	 * Counts read-loop iterations since the last watchdog check; reset after each setup request
	 * and after each check.
	 */
	private int mCheckKeepAliveCnt;
	/**
	 * Set once the server answers, by an OK setup response or any keep-alive, send result or
	 * delivery; cleared on each reconnect.
	 */
	private boolean mIsSetup;
	/**
	 * Time of the last keep-alive or OK setup response, compared with the last heartbeat time by
	 * the watchdog.
	 */
	private long mLastKeepAliveResTime;
	private OldMsgRemover mOldMsgRemover;
	private KeepAliveSender mKeepAliveSender;
	private SocketAddress mSocketAddress;
	/**
	 * Milliseconds a sent heartbeat may wait for its response before the watchdog resets the
	 * channel.
	 */
	private static final int MAX_KEEP_ALIVE_WAIT_TIME = 20000;
	private ByteBuffer mInputBuffer;
	/**
	 * One event object reused for every heartbeat; only regId, serviceId and source time are
	 * refreshed per send.
	 */
	private static KeepAliveDeviceEvent heartBeatEvt = new KeepAliveDeviceEvent();
	static private MessageListener msgListener;
	/**
	 * Static and nulled by releaseChannel, so null means no live connection and the next connect
	 * opens a new channel.
	 */
	static private SocketChannel channel;
	private static final long RCVED_MSG_MAX_PERIOD = 1000 * 60 * 30; // 30 minutes
	private ArrayList<JSONObject> mUnHandledMsgs = new ArrayList<JSONObject>();
	
	static {
		// Touches the data manager singleton on class load and fixes the heartbeat source type
		// once for all sends.
		MinervaDataManager.getInstance();
		heartBeatEvt.setSrcType(MinervaProtocol.DEVICE_TYPE_ANDROID);
	}

	/**
	 * Lazily creates the thread object without starting it; setupChannel starts it.
	 */
	static public ChannelClient getInstance() {
		Logger.debug(TAG, "getInstance enter");
		if (instance == null) {
			instance = new ChannelClient();
		}
		return instance;
	}

	private ChannelClient() {
		super(TAG);
	}

	/**
	 * Clears the finalized flag first so an earlier closeChannel does not stop the new loop; a
	 * thread that is not alive is started, a running one is interrupted to drop and rebuild its
	 * connection.
	 */
	void setupChannel() {
		mFinalized = false;
		if(!instance.isAlive()){
			start();			
		}else{
			resetChannel();
		}
	}

	void closeChannel() {
		// The flag must be set before the interrupt so that, after the interrupted session
		// releases the channel, the outer loop exits instead of reconnecting.
		mFinalized = true;
		interrupt();
	}
	
	void resetChannel() {
		// The interrupt breaks a sleep with InterruptedException or an interruptible channel call
		// with ClosedByInterruptException; run catches both, releases the channel and reconnects.
		interrupt();
	}
	
	boolean isConnected() {
		// True only while the thread runs, the server has answered since the last connect and a
		// channel object exists.
		if (isAlive() && mIsSetup && (channel != null)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Installs the listener and hands it, on the main looper, any messages stored while no
	 * listener was set; the store is cleared only after onMsgReceived returns.
	 */
	public void setMsgListener(MessageListener listener) {
		Logger.debug(TAG, "setMsgListener enter mMsgListener=" + listener);
		msgListener = listener;

		Context ctx = MinervaManager.getContext();
		final Handler handler = new Handler(ctx.getMainLooper());

		final MinervaDataManager dataMgr = MinervaDataManager.getInstance();
		final ArrayList<JSONObject> prevMsgs = dataMgr.getUnhandledMsgs();
		if (prevMsgs.size() > 0) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					msgListener.onMsgReceived(prevMsgs);
					dataMgr.clearUnhandledMsgs();
				}
			});
		}
	}

	/**
	 * Channel thread body: a missing service id ends it at once and clears instance; otherwise
	 * each outer iteration is one connection attempt plus its read session, ending in
	 * releaseChannel, until mFinalized is set.
	 */
	public void run() {
		Logger.debug(TAG, "run enter");

		final MinervaDataManager dataMgr = MinervaDataManager.getInstance();
		String serviceId = dataMgr.getServiceId();
		if (serviceId == null) {
			instance = null;
			return;
		}
		String regId = null;
		String devToken = null;

		// Allocated once per run; releaseChannel clears it after every session, so a partial frame
		// never carries across connections.
		mInputBuffer = ByteBuffer.allocate(INPUT_BUFFER_SIZE);
		int byteRead = mInputBuffer.capacity();
		String dataFromServer = null;

		while (!mFinalized) {
			try {
				mIsSetup = false;

				// Polls every 3 seconds until a probe connection to the gate server succeeds.
				while (!isConnectable()) {
					System.out.println("what the fuck" + instance);
					Logger.debug(TAG, "instance=" + instance);
					Thread.sleep(3000);
				}

				// The channel URL is split at its first colon, e.g. "h:5000" gives host "h" and
				// port 5000; a parse failure is caught by the outer handler like any failed
				// session.
				String url = dataMgr.getChannelUrl();
				int colonPos = url.indexOf(":");
				String host = url.substring(0, colonPos);
				int port = Integer.parseInt(url.substring(colonPos + 1));
				mSocketAddress = new InetSocketAddress(host, port);

				try {
					if (channel == null) {
						channel = SocketChannel.open();
						channel.configureBlocking(false);
					}
					channel.connect(mSocketAddress);

					// In non-blocking mode finishConnect returns false until the handshake
					// completes, so this loop spins until the channel is connected or an exception
					// is thrown.
					while (!channel.finishConnect()) {
					}
				} catch (Exception e) {
					e.printStackTrace();
					// a failed connect closes the channel: open a new one next time
					releaseChannel();
					Thread.sleep(1000);
					continue;
				}

				Thread.sleep(100);

				serviceId = dataMgr.getServiceId();
				regId = dataMgr.getDeviceRegId();
				devToken = dataMgr.getDeviceToken();
				// Ids are read again on each connect so values updated since the last attempt are
				// used.
				SetupDeviceChannelReq msgReq = new SetupDeviceChannelReq(regId,
						serviceId, MinervaProtocol.DEVICE_TYPE_ANDROID, devToken);

				// Every outgoing message is its JSON text followed by "&#|", the terminator the
				// read loop and handleData split on.
				String msg = msgReq.toJsonString() + "&#|";

				CharBuffer cb = CharBuffer.wrap(msg);
				int cnt = 0;
				// A write on a non-blocking channel may send only part of the buffer, hence the
				// loop until nothing remains, all under the shared lock.
				synchronized (channelWriteLock) {
					ByteBuffer bb = encoder.encode(cb);
					while (bb.hasRemaining()) {
						cnt = channel.write(bb);
					}
				}
				Logger.debug(TAG, "write cnt = " + cnt + " data = " + msg);
				// Starts watchdog counting afresh for the new session.
				mCheckKeepAliveCnt = 0;
				while (true) {
					// Non-blocking read: a positive count appends to the buffer, 0 means nothing
					// arrived yet, -1 means the server closed the connection.
					byteRead = channel.read(mInputBuffer);
					if (byteRead > 0) {
						mInputBuffer.flip();
						int size = mInputBuffer.remaining();
						if (size > 0) {
							byte[] bytes = new byte[size];
							mInputBuffer.get(bytes);
							// Rewind puts the position back at 0 so the complete frames can be
							// read again from the buffer start.
							mInputBuffer.rewind();

							// find the end of the last complete "&#|"-terminated frame
							int sepCharPos = -1;
							for (int j = size - 1; j >= 0; j--) {
								if ((bytes[j] == '|')
										&& (j >= 2)
										&& (bytes[j - 1] == '#')
										&& (bytes[j - 2] == '&')) {
									sepCharPos = j;
									break;
								}
							}
							if (sepCharPos >= 0) {
								int frameSize = sepCharPos + 1;
								byte[] frame = new byte[frameSize];
								// Example: buffer "A&#|B&#|C" (9 bytes) gives sepCharPos 7 and
								// frameSize 8, so "A&#|B&#|" is decoded and "C" stays behind.
								mInputBuffer.get(frame, 0, frameSize);
								dataFromServer = new String(frame, charset);
								Logger.debug(TAG, dataFromServer);
							}
							// Compact moves the unread tail (the "C" in the example, or everything
							// when no separator was found) to the buffer start and positions after
							// it for the next read.
							mInputBuffer.compact();
						}
						if (dataFromServer != null)
							handleData(dataFromServer);
						dataFromServer = null;
					} else if (byteRead == 0) {
						// Idle pause so the non-blocking read does not spin; it also sets the pace
						// of the watchdog counter.
						Thread.sleep(100);
					} else {
						Logger.error(TAG,
								"channel disconnected!!! byteRead=" + byteRead);
						break;
					}
					// Watchdog resets only when a heartbeat was sent after the last keep-alive
					// response and over 20 seconds have passed since it; e.g. response at 40000
					// ms, heartbeat at 100000 ms, now 121000 ms gives 121000 > 120000, so the
					// channel is reset.
					mCheckKeepAliveCnt++;
					if (mCheckKeepAliveCnt >= CHECK_KEEP_ALIVE_PERIOD) {
						long currTime = System.currentTimeMillis();
						long lastHeartBeatTime = dataMgr.getLastHeartBeatTime();
						if ((lastHeartBeatTime > mLastKeepAliveResTime)
								&& (currTime > lastHeartBeatTime
										+ MAX_KEEP_ALIVE_WAIT_TIME)) {
							Logger.error(TAG,
									"keep alive res has not received.");
							// Called on this same thread it only sets the interrupt status; the
							// next sleep or channel read then throws and the session is rebuilt.
							resetChannel();

						}
						mCheckKeepAliveCnt = 0;
					}
				}

			} catch (InterruptedException ie) {
				Thread.interrupted();
				ie.printStackTrace();
			} catch (ClosedByInterruptException e) {
				// ClosedByInterruptException leaves the interrupt status set; clearing it keeps
				// the reconnect loop's next sleep from throwing at once.
				Thread.interrupted();
				e.printStackTrace();
			} catch (IOException io) {
				io.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Every ended session, normal or failed, releases the channel and timer tasks before
			// the next attempt.
			releaseChannel();
		}
		releaseChannel();
		// Cleared so getInstance creates a fresh thread object after this one ends.
		instance = null;
		Logger.debug(TAG, "run end");
	}

	/**
	 * Splits the text on "&#|" and routes each JSON object: those with an "rc" key are responses,
	 * others with a "cId" are server requests. A frame that fails to parse ends the loop, so
	 * frames after it in the same text are not handled.
	 */
	private void handleData(final String listResData) throws IOException {
		if (listResData == null)
			return;
		String str = listResData;
		while (true) {
			int len = str.length();
			int pos = str.indexOf("&#|");
			// Stops when no separator remains or the text starts with one (pos 0).
			if (pos <= 0)
				break;

			String eachData = str.substring(0, pos);
			try {
				Map<String, Object> channelDataMap = mapper.readValue(eachData,
						new TypeReference<Map<String, Object>>() {
						});
				if (channelDataMap.containsKey("rc")) {
					int cId = (Integer) channelDataMap.get("cId");
					switch (cId) {
					case 1: // keep alive res
						onResKeepAlive(channelDataMap);
						break;
					case 401: // setup device channel res
						onResSetupChannel(channelDataMap);
						break;
					case 511: // send upstream msg res
						onResSendUpstreamMsg(channelDataMap);
						break;
					case 521: // send p2p msg res
						onResSendP2PMsg(channelDataMap);
						break;
					default:
						break;
					}
				} else if (channelDataMap.containsKey("cId")) {
					int cId = (Integer) channelDataMap.get("cId");
					switch (cId) {
					case 504: // deliver msg req
						onReceivePushMsg(channelDataMap);
						break;
					case 522: // deliver p2p msg req
						onReceiveP2PMsg(channelDataMap);
						break;
					default:
						break;
					}
				} else {
					Logger.debug(TAG, "handleMsg error");
				}

				// Example: "X&#|Y&#|" has length 8; after X, pos is 1 and 8 > 4, so str becomes
				// "Y&#|"; after Y, length 4 <= 4 ends the loop.
				if (len <= pos + 3)
					break;
				str = str.substring(pos + 3);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}

		}
	}

	private void onResKeepAlive(final Map<String, Object> data)
			throws IOException {
		Logger.debug(TAG, "onResKeepAlive enter");
		// Any keep-alive response counts as proof the session is set up and feeds the watchdog.
		mIsSetup = true;
		mLastKeepAliveResTime = System.currentTimeMillis();
	}

	private void onResSetupChannel(final Map<String, Object> data)
			throws IOException {
		Logger.debug(TAG, "onResSetupChannel enter");
		SetupDeviceChannelRes setupRes = new SetupDeviceChannelRes(data,
				true);

		int resultCode = setupRes.getResultCode();
		// RESULT_OK marks setup and re-arms both timer tasks; a device reported as not registered
		// is passed to the handler queue as MSG_TYPE_UNREGISTERED.
		if (resultCode == Result.RESULT_OK) {
			mIsSetup = true;
			int noopInterval = setupRes.getKeepAlive();
			if (noopInterval > 0) {
				MinervaDataManager dataMgr = MinervaDataManager.getInstance();
				dataMgr.setKeepAliveInterval(noopInterval);
				// Setting the response time here keeps the watchdog from firing on heartbeats sent
				// before this setup.
				mLastKeepAliveResTime = System.currentTimeMillis();
				// A cancelled TimerTask cannot be scheduled again, so any previous sender is
				// cancelled and a new one created.
				if (mKeepAliveSender != null) {
					mKeepAliveSender.cancel();
					mKeepAliveSender = null;
				}
				mKeepAliveSender = new KeepAliveSender();
				// The keep-alive value is taken as minutes: e.g. 5 gives a heartbeat every 300000
				// ms, the first after 1 second.
				timer.schedule(mKeepAliveSender, 1000, noopInterval* 60 * 1000);
			}
			if (mOldMsgRemover != null) {
				mOldMsgRemover.cancel();
			}
			mOldMsgRemover = new OldMsgRemover();
			// Old-message removal first runs after 1 minute and then every 30 minutes.
			timer.schedule(mOldMsgRemover, 1000 * 60, RCVED_MSG_MAX_PERIOD);
		} else if (resultCode == Result.RESULT_DEVICE_NOT_YET_REGISTERED) {
			MinervaHandler handler = MinervaHandler.getInstance();
			MinervaMsgQueue msgQueue = handler.getMessageQueue();
			msgQueue.sendMessage(msgQueue.createMessage(MinervaMsgQueue.MSG_TYPE_UNREGISTERED, null));
		}
	}

	/**
	 * Runs on the timer thread via OldMsgRemover, passing the 30-minute period to the data
	 * manager.
	 */
	private static void removeOldMsg() {
		Logger.debug(TAG, "removeOldMsg enter");
		MinervaDataManager dataMgr = MinervaDataManager.getInstance();
		dataMgr.removeOldMsg(RCVED_MSG_MAX_PERIOD);
	}

	private void onResSendUpstreamMsg(final Map<String, Object> data)
			throws IOException {
		Logger.debug(TAG, "onResSendUpstreamMsg enter mMsgListener ="
				+ msgListener);
		mIsSetup = true;
		SendUpstreamMsgRes res = new SendUpstreamMsgRes(data, true);
		final int result = res.getResultCode();
		final String resultMsg = Result.getResultMessage(result);
		final String msgId = res.getMsgId();
		// The result callback is posted to the main looper and is dropped when no listener is set.
		if (msgListener != null) {
			Context ctx = MinervaManager.getContext();
			final Handler handler = new Handler(ctx.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					msgListener.onSendUpstreamMsgResult(result, resultMsg,
							msgId);
				}
			});
		}
	}

	private void onResSendP2PMsg(final Map<String, Object> data)
			throws IOException {
		Logger.debug(TAG, "onResSendP2PMsg enter mMsgListener =" + msgListener);
		mIsSetup = true;
		SendP2PMsgRes res = new SendP2PMsgRes(data, true);
		final int result = res.getResultCode();
		final String resultMsg = Result.getResultMessage(result);
		final String msgId = res.getMsgId();
		if (msgListener != null) {
			Context ctx = MinervaManager.getContext();
			final Handler handler = new Handler(ctx.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					msgListener.onSendP2PMsgResult(result, resultMsg, msgId);
				}
			});
		}
	}

	/**
	 * Orders messages newest first by serverTime; a message lacking it compares as equal to any
	 * other.
	 */
	static private Comparator<JSONObject> recvMsgSorter = new Comparator<JSONObject>() {

		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			int ret = 0;
			try {
				long time1 = lhs.getLong("serverTime");
				long time2 = rhs.getLong("serverTime");
				ret = Long.compare(time2, time1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret;
		}
	};

	/**
	 * Handles a downstream delivery: each message is decoded, checked against ids already
	 * received, turned into a JSONObject for the listener and recorded; the server is then
	 * acknowledged with the new and duplicate ids whether or not a listener exists.
	 */
	private void onReceivePushMsg(final Map<String, Object> data)
			throws IOException {
		Logger.debug(TAG, "onMsgReceived enter =" + msgListener);

		mIsSetup = true;
		DeliverMsgReq msgReq = new DeliverMsgReq(data, true);

		ArrayList<Object> msgs = msgReq.getMsgs();
		int size = msgs.size();
		if (size <= 0) {
			return;
		}
		final MinervaDataManager dataMgr = MinervaDataManager.getInstance();

		final ArrayList<JSONObject> retrunMsgs = new ArrayList<JSONObject>();
		final ArrayList<String> msgIds = new ArrayList<String>();
		final ArrayList<String> dupMsgIds = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			Map<String, Object> msgData = (Map<String, Object>) msgs.get(i);
			String msg = null;
			int msgType = (Integer) msgData.get("mt");
			String sender = (String) msgData.get("s");
			String msgId = (String) msgData.get("mId");
			String eData = null;
			// An "es" value of 0 takes data as text, re-serialising a JSON object to a string; 1
			// decrypts eData with the key in "ek"; without "es", data is taken as a string.
			if (msgData.containsKey("es")) {
				int eventSrc = (Integer) msgData.get("es");
				if (eventSrc == 0) {
					Object obj = msgData.get("data");
					if (obj instanceof String) {
						msg = (String) obj;
					} else if (obj instanceof Map<?, ?>) {
						msg = mapper.writeValueAsString(obj);
					}
				} else if (eventSrc == 1) {
					eData = (String) msgData.get("eData");
					String encKey = (String) msgData.get("ek");
					msg = decrypt(eData, encKey);
				}
			} else {
				msg = (String) msgData.get("data");
			}
			long serverTime = (Long) msgData.get("svrT");
			String ntfyTitle = (String) msgData.get("nt");
			String ntfyBody = (String) msgData.get("nb");
			// A duplicate only has its id reported back; it is not passed to the listener again.
			boolean isDup = dataMgr.isMsgReceived(msgId);

			if (isDup) {
				dupMsgIds.add(msgId);
			} else {
				try {
					JSONObject msgJson = new JSONObject();
					if (eData != null) {
						// Flags messages that arrived encrypted; data holds the decrypted text.
						msgJson.put("encryptedMsg", 1);
					}
					msgJson.put("type", msgType);
					msgJson.put("sender", sender);
					msgJson.put("data", msg);
					msgJson.put("serverTime", serverTime);
					if (ntfyTitle != null) {
						msgJson.put("notiTitle", ntfyTitle);
					}
					if (ntfyBody != null) {
						msgJson.put("notiBody", ntfyBody);
					}
					retrunMsgs.add(msgJson);

					// An id is recorded and acknowledged only once its JSONObject is built, so a
					// message failing here is neither delivered nor acknowledged.
					dataMgr.addMsg(msgId);
					msgIds.add(msgId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Sorting happens before stored messages are appended, so those follow the new ones in
		// their stored order.
		if (retrunMsgs.size() > 1) {
			Collections.sort(retrunMsgs, recvMsgSorter);
		}

		if (msgListener != null) {
			Logger.debug(TAG, "app running & listener set!!");
			Context ctx = MinervaManager.getContext();

			final Handler handler = new Handler(ctx.getMainLooper());

			final ArrayList<JSONObject> prevMsgs = dataMgr
					.getUnhandledMsgs();
			if (prevMsgs.size() > 0) {
				retrunMsgs.addAll(prevMsgs);
			}

			handler.post(new Runnable() {

				@Override
				public void run() {
					// The store is cleared after delivery on the main thread, as in
					// setMsgListener.
					msgListener.onMsgReceived(retrunMsgs);
					dataMgr.clearUnhandledMsgs();
				}
			});
		} else {
			Logger.debug(TAG, "listener not set!!");
			// With no listener the new messages are kept until setMsgListener hands them over.
			dataMgr.addUnhandledMsgs(retrunMsgs);
		}
		String serviceId = dataMgr.getServiceId();
		String regId = dataMgr.getDeviceRegId();
		DeliverMsgRes msgRes = new DeliverMsgRes(msgReq, Result.RESULT_OK);
		msgRes.setDeviceRegId(regId);
		msgRes.setServiceId(serviceId);
		msgRes.setMsgIds(msgIds);
		msgRes.setDupMsgIds(dupMsgIds);

		String resMsg = msgRes.toJsonString() + "&#|";

		CharBuffer cb = CharBuffer.wrap(resMsg);
		try {
			synchronized (channelWriteLock) {
				ByteBuffer bb = encoder.encode(cb);
				while (bb.hasRemaining()) {
					channel.write(bb);
				}
			}
		} catch (CharacterCodingException cce) {
			cce.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as onReceivePushMsg for peer-to-peer deliveries: data is always taken as plain
	 * text, every message gets the P2P type, and the acknowledgement is given the newly received
	 * ids.
	 */
	private void onReceiveP2PMsg(final Map<String, Object> data)
			throws IOException {
		Logger.debug(TAG, "onReceiveP2PMsg enter");
		mIsSetup = true;
		DeliverP2PMsgReq msgReq = new DeliverP2PMsgReq(data, true);

		ArrayList<Object> msgs = msgReq.getMsgs();
		int size = msgs.size();
		if (size <= 0) {
			return;
		}
		final MinervaDataManager dataMgr = MinervaDataManager.getInstance();

		final ArrayList<JSONObject> retrunMsgs = new ArrayList<JSONObject>();
		final ArrayList<String> msgIds = new ArrayList<String>();
		final ArrayList<String> dupMsgIds = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			Map<String, Object> msgData = (Map<String, Object>) msgs.get(i);
			String sender = (String) msgData.get("s");
			String msgId = (String) msgData.get("mId");
			String msg = (String) msgData.get("data");
			long serverTime = (Long) msgData.get("svrT");
			String ntfyTitle = (String) msgData.get("nt");
			String ntfyBody = (String) msgData.get("nb");
			boolean isDup = dataMgr.isMsgReceived(msgId);

			if (isDup) {
				dupMsgIds.add(msgId);
			} else {
				try {
					JSONObject msgJson = new JSONObject();
					msgJson.put("type", MinervaManager.MSG_TYPE_P2P);
					msgJson.put("sender", sender);
					msgJson.put("data", msg);
					msgJson.put("serverTime", serverTime);
					if (ntfyTitle != null) {
						msgJson.put("notiTitle", ntfyTitle);
					}
					if (ntfyBody != null) {
						msgJson.put("notiBody", ntfyBody);
					}
					retrunMsgs.add(msgJson);

					dataMgr.addMsg(msgId);
					msgIds.add(msgId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if (retrunMsgs.size() > 1) {
			Collections.sort(retrunMsgs, recvMsgSorter);
		}

		if (msgListener != null) {
			Context ctx = MinervaManager.getContext();

			final Handler handler = new Handler(ctx.getMainLooper());

			final ArrayList<JSONObject> prevMsgs = dataMgr
					.getUnhandledMsgs();
			if (prevMsgs.size() > 0) {
				retrunMsgs.addAll(prevMsgs);
			}

			handler.post(new Runnable() {

				@Override
				public void run() {
					msgListener.onMsgReceived(retrunMsgs);
					dataMgr.clearUnhandledMsgs();
				}
			});
		} else {
			dataMgr.addUnhandledMsgs(retrunMsgs);
		}
		String serviceId = dataMgr.getServiceId();
		String regId = dataMgr.getDeviceRegId();
		DeliverP2PMsgRes msgRes = new DeliverP2PMsgRes(msgReq, Result.RESULT_OK);
		msgRes.setDeviceRegId(regId);
		msgRes.setServiceId(serviceId);
		msgRes.setMsgIds(msgIds);

		String msg = msgRes.toJsonString() + "&#|";

		CharBuffer cb = CharBuffer.wrap(msg);
		try {
			synchronized (channelWriteLock) {
				ByteBuffer bb = encoder.encode(cb);
				while (bb.hasRemaining()) {
					channel.write(bb);
				}
			}
		} catch (CharacterCodingException cce) {
			cce.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the timer thread through KeepAliveSender and skips when the thread object is gone,
	 * the channel is closed or the gate probe fails; the heartbeat time is stored only after a
	 * full write, and that is what the run loop's watchdog compares with the last response.
	 */
	void sendHeartBeat() {
		Logger.debug(TAG, "sendHeartBeat enter");
		if (instance == null) {
			Logger.error(TAG, "instance null!!");
			return;
		}
		if ((channel == null) || !channel.isConnected()) {
			Logger.error(TAG, "channel has released!!");
			return;
		}
		if (!isConnectable()) {
			Logger.debug(TAG, "sendHeartBeat network is not available!!");
			return;
		}

		MinervaDataManager dataMgr = MinervaDataManager.getInstance();
		heartBeatEvt.setRegId(dataMgr.getDeviceRegId());
		heartBeatEvt.setServiceId(dataMgr.getServiceId());
		heartBeatEvt.setSrcTime(System.currentTimeMillis());

		String msg = heartBeatEvt.toJsonString() + "&#|";
		CharBuffer cb = CharBuffer.wrap(msg);
		try {
			Logger.debug(TAG, msg);
			synchronized (channelWriteLock) {
				ByteBuffer bb = encoder.encode(cb);
				while (bb.hasRemaining()) {
					channel.write(bb);
				}
			}
		} catch (CharacterCodingException cce) {
			cce.printStackTrace();
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		dataMgr.setLastHeartBeatTime(System.currentTimeMillis());
	}

	/**
	 * Writes any request with the frame terminator under the write lock; failures are only logged
	 * and the request is not retried.
	 */
	void sendRequest(Request req) {
		Logger.debug(TAG, "sendStr enter");
		String newStr = req.toJsonString();

		Logger.debug(TAG, "sendStr 1");
		CharBuffer cb = CharBuffer
				.wrap(newStr + "&#|");

		try {
			synchronized (channelWriteLock) {
				ByteBuffer bb = encoder.encode(cb);
				while (bb.hasRemaining()) {
					channel.write(bb);
				}
			}
		} catch (CharacterCodingException cce) {
			cce.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the instance; clears buffered input, cancels both timer tasks and closes and
	 * nulls the channel, leaving the state a fresh connect expects; used after failed connects and
	 * at the end of every session.
	 */
	private synchronized void releaseChannel() {
		if (mInputBuffer != null) {
			mInputBuffer.clear();
		}

		if (mKeepAliveSender != null) {
			mKeepAliveSender.cancel();
			mKeepAliveSender = null;
		}

		if (mOldMsgRemover != null) {
			mOldMsgRemover.cancel();
			mOldMsgRemover = null;
		}

		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				channel = null;
			}
		}
		mIsSetup = false;
	}

	/**
	 * Probe before connecting: a plain TCP connect with a 1-second timeout to the gate host on
	 * MINERVA_GATE_CONNECTIVITY_INIT plus the current time in ms modulo 10, so one of ten
	 * consecutive ports, e.g. INIT+7 when the time ends in 7; the socket is closed either way.
	 */
	private boolean isConnectable() {
		boolean ret = false;
		MinervaDataManager dataMgr = MinervaDataManager.getInstance();
		String gateUrl = dataMgr.getGateServerUrl();
		if ((gateUrl == null) || gateUrl.trim().equals("")) {
			Logger.error(TAG, "gateChannel not set");
			return false;
		}

		String ip = gateUrl.substring(0, gateUrl.indexOf(":"));
		long port = System.currentTimeMillis() % 10 + MinervaManager.MINERVA_GATE_CONNECTIVITY_INIT;

		SocketAddress sockaddr = new InetSocketAddress(ip, (int) port);
		Socket sock = new Socket();
		int timeoutMs = 1000; // 1 second
		try {
			sock.connect(sockaddr, timeoutMs);
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	private boolean isConnectableOld() {
		try {
			InetAddress ip = InetAddress.getByName("google.com");
			int timeout = 3; // Miliseconds
			ip.isReachable(timeout);
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * AES/CBC/PKCS5Padding with the IV from the key string's first 16 characters and the 128-bit
	 * key from its first 16 UTF-8 bytes, zero-filled when shorter; the result is Base64 text, and
	 * any failure, including a key under 16 characters, returns null.
	 */
	public String encrypt(String plainText, String key) {
		try {
			String ivStr = key.substring(0, 16);
			byte[] keyBytes = new byte[16];
			byte[] b = key.getBytes("UTF-8");
			int len = b.length;
			if (len > keyBytes.length) {
				len = keyBytes.length;
			}
			System.arraycopy(b, 0, keyBytes, 0, len);
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(ivStr.getBytes());

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

			byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
			return new String(Base64.encodeBase64(encrypted));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reverses encrypt: builds the key and IV the same way, Base64-decodes the input and decrypts
	 * to UTF-8 text; a wrong or short key or bad padding gives null.
	 */
	public String decrypt(String cipherText, String key) {
		try {
			String ivStr = key.substring(0, 16);
			byte[] keyBytes = new byte[16];
			byte[] b = key.getBytes("UTF-8");
			int len = b.length;
			if (len > keyBytes.length) {
				len = keyBytes.length;
			}
			System.arraycopy(b, 0, keyBytes, 0, len);
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(ivStr.getBytes("UTF-8"));

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

			byte[] encryptedWithoutB64 = Base64.decodeBase64(cipherText
					.getBytes());
			byte[] plainText = cipher.doFinal(encryptedWithoutB64);
			return new String(plainText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void clearMsgListener() {
		msgListener = null;
	}

	public MessageListener getMsgListener() {
		return msgListener;
	}

	/**
	 * Timer task for periodic old-message removal; each schedule needs a new instance.
	 */
	class OldMsgRemover extends TimerTask {
		public void run() {
			removeOldMsg();
		}
	}

	/**
	 * Timer task that sends one heartbeat per period on the timer thread.
	 */
	class KeepAliveSender extends TimerTask {
		public void run() {
			sendHeartBeat();
		}
	}
}
