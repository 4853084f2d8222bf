/*
 * Models the request that changes a device's token, built on Request with code 314, the cId that
 * DeviceTokenUpdateRes writes. Registration id, service id, device type and token are mirrored
 * between fields and the inherited mParams map under dRId, sId, dt and t. The two decoding
 * constructors read all four keys after the superclass fills mParams, and each setter updates the
 * map and the field together, so whichever side is read later sees the same value.
 */
package com.miledor.minerva.client.android.protocol.cs.device.update.token;

import com.miledor.minerva.client.android.protocol.Request;

import java.util.Map;

/**
 * <pre>
 * 소스명 : DeviceTokenUpdateReq.java
 * 설명 :  device token 변경 요청
 * </pre>
 */
public class DeviceTokenUpdateReq extends Request {
	/**
	 * Fields start unset: null for the strings and 0 for the device type until the setters run.
	 */
	public DeviceTokenUpdateReq() {
		super(314);
	}

	/**
	 * 생성자
	 * @param str 생성메시지
	 * @param isFullMessage 원본 메시지인지 여부
	 */
	public DeviceTokenUpdateReq(String str, boolean isFullMessage) {
		super(str);

		mDeviceRegId = (String)mParams.get(JSON_KEY_DEVICE_REG_ID);
		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		// The Integer cast is unboxed into an int field, so the map must hold an Integer under dt:
		// a missing key throws NullPointerException and a different number type throws
		// ClassCastException.
		mDeviceType = (Integer)mParams.get(JSON_KEY_DEVICE_TYPE);
		mToken = (String)mParams.get(JSON_KEY_TOKEN);
	}

	/**
	 * 생성자
	 * @param params 메시지 맵
	 * @param isFullMessage 원본 메시지인지 여부
	 */
	public DeviceTokenUpdateReq(Map<String, Object> params, boolean isFullMessage) {
		super(params);

		mDeviceRegId = (String)mParams.get(JSON_KEY_DEVICE_REG_ID);
		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		mDeviceType = (Integer)mParams.get(JSON_KEY_DEVICE_TYPE);
		mToken = (String)mParams.get(JSON_KEY_TOKEN);
	}

	/**
	 * Only service id and registration id reach the log text; device type and token are left out.
	 */
	@Override
	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append("[dvice token 변경] ");
		sb.append("서비스:" + mServiceId + ", ");
		sb.append(" mDeviceRegId:" + mDeviceRegId);
		return sb.toString();
	}

	public void setServiceId(String serviceId) {
		mServiceId = serviceId;
		mParams.put(JSON_KEY_SERVICE_ID, serviceId);
	}

	public void setDeviceRegId(String deviceRegId) {
		mParams.put(JSON_KEY_DEVICE_REG_ID, deviceRegId);
		mDeviceRegId = deviceRegId;
	}

	public void setDeviceType(int deviceType) {
		mParams.put(JSON_KEY_DEVICE_TYPE, deviceType);
		mDeviceType = deviceType;
	}

	public void setToken(String token) {
		mParams.put(JSON_KEY_TOKEN, token);
		mToken = token;
	}

	public String getDeviceRegId() {
		return mDeviceRegId;
	}

	public int getDeviceType() {
		return mDeviceType;
	}

	public String getServiceId() {
		return mServiceId;
	}

	public String getToken() {
		return mToken;
	}

	/** device key */
	private String mDeviceRegId;
	/** 서비스 id */
	private String mServiceId;
	/** 단말 종류 */
	private int mDeviceType;
	/** 단말 ID (device token) */
	private String mToken;

	public static final String JSON_KEY_DEVICE_REG_ID = "dRId";
	public static final String JSON_KEY_SERVICE_ID = "sId";
	public static final String JSON_KEY_DEVICE_TYPE = "dt";
	public static final String JSON_KEY_TOKEN = "t";				//device token
}
