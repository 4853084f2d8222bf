/*
 * Models a downstream delivery request on top of Request that carries a service id and a list of
 * messages. Decoding reads sId and msgs from the inherited mParams map; the setters write the map
 * and the field together. The per-message key constants describe the entries inside that list, and
 * this class itself reads and writes only sId and msgs.
 */
package com.miledor.minerva.client.android.protocol.msg.downstream;

import com.miledor.minerva.client.android.protocol.Request;

import java.util.ArrayList;
import java.util.Map;

/**
 * <pre>
 * 소스명 : DeliverMsgReq.java
 * 설명 :  보내는 메시지 형식
 * </pre>
 */
public class DeliverMsgReq extends Request { 
	public DeliverMsgReq(Map<String, Object> params, boolean isFullMessage) {
		super(params);

		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		// The literal msgs equals JSON_KEY_MSGS; the stored value must be an ArrayList or absent,
		// otherwise the cast throws ClassCastException, and element types are not checked.
		mMsgs = (ArrayList<Object>)mParams.get("msgs");
	}

	public DeliverMsgReq(String str, boolean isFullMessage) {
		super(str);

		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		mMsgs = (ArrayList<Object>)mParams.get("msgs");
	}
	
	/**
	 * Requires a non-null message list or size() throws NullPointerException; with three entries
	 * the text is [메시지전달 요청]3개 메시지 전달 followed by a space.
	 */
	@Override
	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append("[메시지전달 요청]" + mMsgs.size() + "개 메시지 전달 ");

		return sb.toString();
	}

	/**
	 * The same list reference goes into the map and the field, so later changes to it show in
	 * both.
	 */
	public void setMsgs(ArrayList<Object> msgs) {
		mParams.put("msgs", msgs);
		mMsgs = msgs;
	}

	public void setServiceId(String serviceId) {
		mParams.put(JSON_KEY_SERVICE_ID, serviceId);
		mServiceId = serviceId;
	}

	public ArrayList<Object> getMsgs() {
		return mMsgs;
	}

	public String getServiceId() {
		return mServiceId;
	}

	/**
	 * 데이터
	 */
	private ArrayList<Object> mMsgs;
	private String mServiceId;

	public static final String JSON_KEY_SERVICE_ID = "sId";
	public static final String JSON_KEY_MSG_ID = "mId";
	public static final String JSON_KEY_MSG_DATA = "data";
	public static final String JSON_KEY_ENCRYPT_SET = "es";
	public static final String JSON_KEY_ENCRYPT_MSG_DATA = "eData";
	public static final String JSON_KEY_ENCRYPT_KEY = "ek";
	public static final String JSON_KEY_MSGS = "msgs";
	public static final String JSON_KEY_MSG_TYPE = "mt";
	public static final String JSON_KEY_NOTI_SOUND = "ns";
	public static final String JSON_KEY_NOTI_TITLE = "nt";
	public static final String JSON_KEY_NOTI_BODY =  "nb";
	public static final String JSON_KEY_SENDER = "s";
	public static final String JSON_KEY_SERVER_TIME = "svrT";
}
