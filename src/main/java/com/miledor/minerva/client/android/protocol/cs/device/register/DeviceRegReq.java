/*
 * Builds or parses the request, command 311, that registers a device with the push server,
 * carrying a service id, a device type and identifying details that depend on the type. The
 * parsing constructors let Request fill mParams, then always read sId and dt and read drn and t
 * only when present. They then pick the type-specific keys: type 1 (DEVICE_TYPE_ANDROID) takes MAC
 * address and phone number, and type 2 (DEVICE_TYPE_IPHONE) takes device name and device id.
 * Setters write each value to mParams and its field together, except the push server URL, which is
 * kept only in a field.
 */
package com.miledor.minerva.client.android.protocol.cs.device.register;

import com.miledor.minerva.client.android.protocol.Request;

import java.util.Map;

/**
 * Device를 Push서버에 등록하기 위해서 사용하는 프로토콜로 서비스, 디바이스 정보등이 포함된다.
 */
public class DeviceRegReq extends Request {
	public static final int DEVICE_TYPE_ANDROID = 1;
	public static final int DEVICE_TYPE_IPHONE = 2;
	public static final String JSON_KEY_DEVICE_NAME = "dn";
	public static final String JSON_KEY_DEVICE_REG_NAME = "drn";
	public static final String JSON_KEY_DEVICE_TYPE = "dt";
	public static final String JSON_KEY_MAC_ADDRESS = "ma";
	public static final String JSON_KEY_PHONE_NUMBER = "pn";
	public static final String JSON_KEY_SERVICE_ID = "sId";
	public static final String JSON_KEY_DEVICE_ID = "deviceId";
	public static final String JSON_KEY_TOKEN = "t";

	private String mDeviceId;
	private String mDeviceName;
	private String mDeviceRegName;
	private int mDeviceType;
	private String mMacAddress;
	private String mPhoneNumber;
	private String mServiceId;
	private String mToken;
	/**
	 * Set only through setPushServerUrl and never put into mParams, so it is not among the request
	 * params and a parsed request leaves it null.
	 */
	private String mPushServerUrl;

	public DeviceRegReq() {
		super(311);
	}

	public DeviceRegReq(String reqString, boolean reqFlag) {
		super(reqString);

		this.mServiceId = ((String) this.mParams.get("sId"));
		// dt decides which keys are read below, so it must be an Integer here; a null or other
		// type throws on the cast and unboxing.
		this.mDeviceType = (Integer) this.mParams.get("dt");

		if (this.mParams.containsKey(JSON_KEY_DEVICE_REG_NAME)) {
			this.mDeviceRegName = ((String) this.mParams.get("drn"));
		}
		if (this.mParams.containsKey(JSON_KEY_TOKEN)) {
			this.mToken = ((String) this.mParams.get("t"));
		}
		// A device type other than 1 or 2 reads none of the four type-specific keys, leaving them
		// null.
		if (this.mDeviceType == 1) {
			this.mMacAddress = ((String) this.mParams.get("ma"));
			this.mPhoneNumber = ((String) this.mParams.get("pn"));
		} else if (this.mDeviceType == 2) {
			this.mDeviceName = ((String) this.mParams.get("dn"));
			this.mDeviceId = ((String) this.mParams.get("deviceId"));
		}
	}

	public DeviceRegReq(Map<String, Object> reqMap, boolean reqFlag) {
		super(reqMap);
		this.mServiceId = ((String) this.mParams.get("sId"));

		this.mDeviceType = (Integer) this.mParams.get("dt");

		if (this.mParams.containsKey(JSON_KEY_DEVICE_REG_NAME)) {
			this.mDeviceRegName = ((String) this.mParams.get("drn"));
		}
		if (this.mParams.containsKey(JSON_KEY_TOKEN)) {
			this.mToken = ((String) this.mParams.get("t"));
		}

		if (this.mDeviceType == 1) {
			this.mMacAddress = ((String) this.mParams.get("ma"));
			this.mPhoneNumber = ((String) this.mParams.get("pn"));
		} else if (this.mDeviceType == 2) {
			this.mDeviceName = ((String) this.mParams.get("dn"));
			this.mDeviceId = ((String) this.mParams.get("deviceId"));
		}
	}

	public String describe() {
		StringBuffer buffer = new StringBuffer();
		// Fields not set for the device type print as null, so a type-2 request shows 폰번호:null and
		// 맥:null. Types other than 1 and 2 end the text at 단말 종류: with no name after it.
		buffer.append("[단말 등록 요청] 서비스:" + this.mServiceId + ", 폰번호:" + this.mPhoneNumber + ", 맥:" + this.mMacAddress + " 단말 종류:");

		if (this.mDeviceType == 1)
			buffer.append("Android");
		else if (this.mDeviceType == 2) {
			buffer.append("IOS");
		}

		return buffer.toString();
	}

	public void setServiceId(String serviceId) {
		this.mServiceId = serviceId;

		this.mParams.put("sId", serviceId);
	}

	public void setDeviceType(int deviceType) {
		this.mParams.put("dt", deviceType);
		this.mDeviceType = deviceType;
	}

	public void setDeviceRegName(String deviceRegName) {
		this.mParams.put("drn", deviceRegName);
		this.mDeviceRegName = deviceRegName;
	}

	public void setMacAddress(String macAddress) {
		this.mMacAddress = macAddress;
		this.mParams.put("ma", macAddress);
	}

	public void setPhoneNumber(String phoneNumber) {
		this.mParams.put("pn", phoneNumber);
		this.mPhoneNumber = phoneNumber;
	}

	public void setDeviceName(String deviceName) {
		this.mParams.put("dn", deviceName);
		this.mDeviceName = deviceName;
	}

	public void setDeviceId(String deviceId) {
		this.mParams.put("deviceId", deviceId);
		this.mDeviceId = deviceId;
	}

	public void setToken(String token) {
		this.mParams.put("t", token);
		this.mToken = token;
	}

	public String getDeviceId() {
		return this.mDeviceId;
	}

	public String getDeviceName() {
		return this.mDeviceName;
	}

	public String getDeviceRegName() {
		return this.mDeviceRegName;
	}

	public int getDeviceType() {
		return this.mDeviceType;
	}

	public String getMacAddress() {
		return this.mMacAddress;
	}

	public String getPhoneNumber() {
		return this.mPhoneNumber;
	}

	public String getPushServerUrl() {
		return this.mPushServerUrl;
	}

	public String getServiceId() {
		return this.mServiceId;
	}

	public String getToken() {
		return this.mToken;
	}

	/**
	 * Unlike the other setters, this one does not touch mParams.
	 */
	public void setPushServerUrl(String url) {
		this.mPushServerUrl = url;
	}
}
