/*
 * Holds the reply to device registration, command 311, carrying the device registration id and the
 * channel URL under keys dRId and cu. Both result-code constructors set the command id to 311 and
 * record it as cId in mResultJson. The string and map constructors let Response parse, then copy
 * dRId and cu out of mParams. Setters write the map entry and the field together.
 */
package com.miledor.minerva.client.android.protocol.cs.device.register;

import com.miledor.minerva.client.android.protocol.Request;
import com.miledor.minerva.client.android.protocol.Response;

import java.util.Map;

/**
 * Device 등록 요청에 대한 응답 프로토콜로 단말 등록 ID와 채널 URL이 포함된다.
 */
public class DeviceRegRes extends Response {
	public static final String JSON_KEY_RESULT_DEVICE_REG_ID = "dRId";
	public static final String JSON_KEY_RESULT_CHANNEL_URL = "cu";
	private String mChannelUrl;

	private String mDeviceRegId;

	public DeviceRegRes(int result) {
		super(result);
		this.mCmdId = 311;

		this.mResultJson.put("cId", this.mCmdId);
	}

	public DeviceRegRes(Request req, int result) {
		super(req, result);
		this.mCmdId = 311;

		this.mResultJson.put("cId", this.mCmdId);
	}

	public DeviceRegRes(String response, boolean resFlag) {
		super(response);
		// A null value leaves the field null, while a non-String value throws ClassCastException.
		this.mDeviceRegId = ((String) this.mParams.get(JSON_KEY_RESULT_DEVICE_REG_ID));
		this.mChannelUrl = ((String) this.mParams.get(JSON_KEY_RESULT_CHANNEL_URL));
	}

	public DeviceRegRes(Map<String, Object> responseMap, boolean resFlag) {
		super(responseMap);
		this.mDeviceRegId = ((String) this.mParams.get(JSON_KEY_RESULT_DEVICE_REG_ID));
		this.mChannelUrl = ((String) this.mParams.get(JSON_KEY_RESULT_CHANNEL_URL));
	}

	public String describe() {
		StringBuffer buffer = new StringBuffer();
		// For example, id d1 with result 0 gives "[단말 등록 요청 완료] 단말:d1, 결과:0".
		buffer.append(new StringBuffer().append("[단말 등록 요청 완료] ").toString()).append("단말:" + this.mDeviceRegId + ", 결과:" + this.mResultCode);

		return buffer.toString();
	}

	public void setDeviceRegId(String deviceRegId) {
		this.mParams.put("dRId", deviceRegId);
		this.mDeviceRegId = deviceRegId;
	}

	public void setChannelUrl(String channelUrl) {
		this.mParams.put("cu", channelUrl);
		this.mChannelUrl = channelUrl;
	}

	public String getChannelUrl() {
		return this.mChannelUrl;
	}

	public String getDeviceRegId() {
		return this.mDeviceRegId;
	}
}
