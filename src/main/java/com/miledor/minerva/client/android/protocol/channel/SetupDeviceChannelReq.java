/*
 * Builds or parses the request, command 401, that sets up a device channel on the push server,
 * carrying a registration id, source type, service id and push token. The four-argument
 * constructor writes each value to its field and to mParams under the short keys. The map and
 * string constructors let Request parse first and then copy the values back out of mParams. Each
 * setter updates mParams and the field together, so the params and the getters stay equal.
 */
package com.miledor.minerva.client.android.protocol.channel;

import com.miledor.minerva.client.android.protocol.Request;

import java.util.Map;

/**
 * 단말 채널 설정을 Push Server로 요청하기 위해서 사용하는 프로토콜이다.
 */
public class SetupDeviceChannelReq extends Request {
	public static final String JSON_KEY_PUSH_TOKEN = "pt";
	public static final String JSON_KEY_REG_ID = "rId";
	public static final String JSON_KEY_SRC_TYPE = "st";
	public static final String JSON_KEY_SERVICE_ID = "sId";

	private String mRegId;
	private int mSrcType;
	private String mServiceId;
	private String mPushToken;

	public SetupDeviceChannelReq() {
		super(401);
	}

	public SetupDeviceChannelReq(Map<String, Object> reqMap, boolean reqFlag) {
		super(reqMap);
		this.mRegId = ((String) this.mParams.get("rId"));
		// st must come out of mParams as an Integer; a null or differently typed value throws when
		// it is cast and unboxed.
		this.mSrcType = (Integer) this.mParams.get("st");
		this.mServiceId = ((String) this.mParams.get("sId"));
		this.mPushToken = ((String) this.mParams.get("pt"));
	}

	public SetupDeviceChannelReq(String reqString, boolean reqFlag) {
		super(reqString);

		this.mRegId = ((String) this.mParams.get("rId"));
		this.mSrcType = (Integer) this.mParams.get("st");
		this.mServiceId = ((String) this.mParams.get("sId"));
		this.mPushToken = ((String) this.mParams.get("pt"));
	}

	public SetupDeviceChannelReq(String regId, String serviceId, int srcType, String pushToken) {
		super(401);
		this.mRegId = regId;
		this.mServiceId = serviceId;
		this.mSrcType = srcType;
		this.mPushToken = pushToken;

		this.mParams.put("rId", regId);
		this.mParams.put("st", srcType);
		this.mParams.put("sId", serviceId);
		this.mParams.put("pt", pushToken);
	}

	public String describe() {
		StringBuffer buffer = new StringBuffer();
		// Source type 1 adds Android and 2 adds IOS, while any other value adds nothing, so
		// srcType 3 with service s ends as "type:s 요청". The opening label's trailing space and "
		// device:" together give two spaces.
		buffer.append("[단말 채널 설정 요청] ").append(" device:" + this.mRegId + ", type:");

		// 1: Android, 2: iOS
		if (this.mSrcType == 1)
			buffer.append("Android, service ");
		else if (this.mSrcType == 2) {
			buffer.append("IOS, service ");
		}

		buffer.append(this.mServiceId).append(" 요청");

		return buffer.toString();
	}

	public void setServiceId(String serviceId) {
		this.mParams.put("sId", serviceId);
		this.mServiceId = serviceId;
	}

	public void setRegId(String regId) {
		this.mParams.put("rId", regId);
		this.mRegId = regId;
	}

	public void setSrcType(int srcType) {
		this.mParams.put("st", srcType);
		this.mSrcType = srcType;
	}

	public void setPushToken(String pushToken) {
		this.mParams.put("pt", pushToken);
		this.mPushToken = pushToken;
	}

	public String getPushToken() {
		return this.mPushToken;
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
