/*
 * Models the keep-alive message as an Event with code 1, carrying service id, registration id and
 * source type under sId, rId and st in the inherited mParams map. Messages can be decoded from a
 * JSON string or a map, or built directly from the three values; each path, and each setter, keeps
 * the fields and the map holding the same values.
 */
package com.miledor.minerva.client.android.protocol.event;

import com.miledor.minerva.client.android.protocol.Event;

import java.util.Map;

/**
 * <pre>
 * 소스명 : KeepAliveDeviceEvent.java
 * 설명 : keepalive message. 
 * </pre>
 */
public class KeepAliveDeviceEvent extends Event {
	/**
	 * 생성자
	 */
	public KeepAliveDeviceEvent() {
		super(1);
	}

	/**
	 * 생성자
	 * @param str JSON 문자열 
	 * @param isFullMessage 전체메시지 여부
	 */
	public KeepAliveDeviceEvent(String str, boolean isFullMessage) {
		// Unlike the request classes here, the full-message flag is passed on to the Event
		// constructor.
		super(str, isFullMessage);

		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		mRegId = (String)mParams.get(JSON_KEY_REG_ID);
		// st must be present as an Integer, or unboxing into the int field throws
		// NullPointerException or ClassCastException.
		mSrcType = (Integer)mParams.get(JSON_KEY_SRC_TYPE);
	}

	/**
	 * 생성자
	 * @param params 메시지 맵 
	 * @param isFullMessage 전체메시지 여부
	 */
	public KeepAliveDeviceEvent(Map<String, Object> params, boolean isFullMessage) {
		super(params, isFullMessage);

		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		mRegId = (String)mParams.get(JSON_KEY_REG_ID);
		mSrcType = (Integer)mParams.get(JSON_KEY_SRC_TYPE);
	}

	/**
	 * 생성자
	 * @param regId 단말 id
	 * @param serviceId 서비스 id
	 * @param srcType 단말 종류
	 */
	public KeepAliveDeviceEvent(String regId, String serviceId, int srcType) {
		// Builds an outgoing keep-alive and fills all three map keys at once, so no setter call is
		// needed before use.
		super(1);
		
		mRegId = regId;
		mServiceId = serviceId;
		mSrcType = srcType;

		mParams.put(JSON_KEY_SERVICE_ID, serviceId);
		mParams.put(JSON_KEY_REG_ID, regId);
		mParams.put(JSON_KEY_SRC_TYPE, srcType);
	}

	/**
	 * The log text carries no field values, only the message label.
	 */
	@Override
	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append("[keep alive device]");
		return sb.toString();
	}

	public void setServiceId(String serviceId) {
		mServiceId = serviceId;
		mParams.put(JSON_KEY_SERVICE_ID, mServiceId);
	}

	public void setRegId(String regId) {
		mRegId = regId;
		mParams.put(JSON_KEY_REG_ID, mRegId);
	}

	public void setSrcType(int srcType) {
		mSrcType = srcType;
		mParams.put(JSON_KEY_SRC_TYPE, mSrcType);
	}

	public String getRegId() {
		return mRegId;
	}

	public String getServiceId() {
		return mServiceId;
	}

	public int getSrcType() {
		return mSrcType;
	} 

	private String mRegId;			//device key
	private String mServiceId;
	private int mSrcType;

	public static final String JSON_KEY_SERVICE_ID = "sId";
	public static final String JSON_KEY_REG_ID = "rId";
	public static final String JSON_KEY_SRC_TYPE = "st";

}
