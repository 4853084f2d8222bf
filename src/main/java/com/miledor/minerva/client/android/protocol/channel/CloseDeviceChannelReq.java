/*
 * Builds or parses the request, command 402, that asks the push server to close a device channel,
 * carrying a registration id, a source type and a service id. The no-argument and three-argument
 * constructors pass 402 to Request, and the three-argument one also fills both the fields and
 * mParams. The map and string constructors let Request parse first, then copy the three values out
 * of mParams. Setters write mParams and the field together so the getters match the params.
 */
package com.miledor.minerva.client.android.protocol.channel;

import com.miledor.minerva.client.android.protocol.Request;

import java.util.Map;

/**
 * 단말 채널 해제를 Push Server로 요청하기 위해서 사용하는 프로토콜이다.
 */
public class CloseDeviceChannelReq extends Request {
	public static final String JSON_KEY_REG_ID = "rId";
	public static final String JSON_KEY_SRC_TYPE = "st";
	public static final String JSON_KEY_SERVICE_ID = "sId";

	private String mRegId;
	private int mSrcType;
	private String mServiceId;

	public CloseDeviceChannelReq() {
		super(402);
	}

	/**
	 * Fields are read only after super has filled mParams; a null or non-Integer st value fails on
	 * the Integer cast and unboxing.
	 */
	public CloseDeviceChannelReq(Map<String, Object> reqMap, boolean reqFlag) {
		super(reqMap);
		this.mRegId = ((String) this.mParams.get(JSON_KEY_REG_ID));
		this.mSrcType = (Integer) this.mParams.get(JSON_KEY_SRC_TYPE);
		this.mServiceId = ((String) this.mParams.get(JSON_KEY_SERVICE_ID));
	}

	public CloseDeviceChannelReq(String reqString, boolean reqFlag) {
		super(reqString);
		this.mRegId = ((String) this.mParams.get(JSON_KEY_REG_ID));
		this.mSrcType = (Integer) this.mParams.get(JSON_KEY_SRC_TYPE);
		this.mServiceId = ((String) this.mParams.get(JSON_KEY_SERVICE_ID));
	}

	public CloseDeviceChannelReq(String regId, String serviceId, int srcType) {
		super(402);
		this.mRegId = regId;
		this.mServiceId = serviceId;
		this.mSrcType = srcType;

		this.mParams.put(JSON_KEY_REG_ID, regId);
		this.mParams.put(JSON_KEY_SRC_TYPE, srcType);
		this.mParams.put(JSON_KEY_SERVICE_ID, serviceId);
	}

	public String describe() {
		StringBuffer buffer = new StringBuffer();
		// The type is always labelled Android, whatever mSrcType holds.
		buffer.append(new StringBuffer().append("[단말 채널 해제 요청] ").toString()).append(" device:" + this.mRegId + ", type: 안드로이드");

		return buffer.toString();
	}

	public void setServiceId(String serviceId) {
		this.mParams.put(JSON_KEY_SERVICE_ID, serviceId);
		this.mServiceId = serviceId;
	}

	public void setRegId(String regId) {
		this.mParams.put(JSON_KEY_REG_ID, regId);
		this.mRegId = regId;
	}

	public void setSrcType(int srcType) {
		this.mParams.put(JSON_KEY_SRC_TYPE, srcType);
		this.mSrcType = srcType;
	}

	public String getRegId() {
		return this.mRegId;
	}

	public String getServiceId() {
		return this.mServiceId;
	}

	public int getSrcType() {
		return this.mSrcType;
	}
}
