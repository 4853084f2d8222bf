/*
 * Models the device unregister request as a Request built with code 312, the same value
 * DeviceUnregRes writes under cId. The service id and device registration id are held both in
 * fields and in the inherited mParams map under sId and dRId. The decoding constructors copy them
 * out of the map, and each setter writes both places, so the getters and the map agree.
 */
package com.miledor.minerva.client.android.protocol.cs.device.unregister;

import com.miledor.minerva.client.android.protocol.Request;

import java.util.Map;

/**
 * 소스명 : DeviceUnregReq.java
 * 설명 : 단말 등록해제 요청
 */
public class DeviceUnregReq extends Request {
	/**
	 * Starts an empty request; both setters must run for sId and dRId to be present in mParams.
	 */
	public DeviceUnregReq() {
		super(312);
	}

	/**
	 * 단말 등록해제 요청
	 * @param str
	 * @param isFullMessage boolean
	 */
	public DeviceUnregReq(String str, boolean isFullMessage) {
		super(str);

		// A key absent from the parsed map leaves the field null, and describe then prints the
		// text null for it.
		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		mDeviceRegId = (String)mParams.get(JSON_KEY_DEVICE_REG_ID);
	}

	/**
	 * 단말 등록해제 요청
	 * @param params 파라미터 Key-Value pair
	 * @param isFullMessage 전체 메시지인지 여부
	 */
	public DeviceUnregReq(Map<String, Object> params, boolean isFullMessage) {
		super(params);

		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		mDeviceRegId = (String)mParams.get(JSON_KEY_DEVICE_REG_ID);
	}

	@Override
	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append("[단말 등록 해제 요청] ");
		sb.append("서비스:" + mServiceId);
		sb.append(", 단말:" + mDeviceRegId);
		return sb.toString();
	}

	public void setServiceId(String serviceId) {
		mServiceId = serviceId;
		mParams.put(JSON_KEY_SERVICE_ID, serviceId);
	}

	public void setDeviceRegId(String deviceRegId) {
		mDeviceRegId = deviceRegId;
		mParams.put(JSON_KEY_DEVICE_REG_ID, deviceRegId);
	}

	public String getDeviceRegId() {
		return mDeviceRegId;
	}

	public String getServiceId() {
		return mServiceId;
	}

	private String mServiceId;
	private String mDeviceRegId;

	public static final String JSON_KEY_SERVICE_ID = "sId";
	public static final String JSON_KEY_DEVICE_REG_ID = "dRId";
}
