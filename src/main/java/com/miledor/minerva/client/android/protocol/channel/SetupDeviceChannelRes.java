/*
 * Holds the reply to the channel setup request, command 401, whose only value of its own is the
 * keep-alive interval under key hb. The int constructor sets the command id and records it as cId
 * in mResultJson. The map and string constructors read hb from mParams after Response has parsed.
 */
package com.miledor.minerva.client.android.protocol.channel;

import com.miledor.minerva.client.android.protocol.Request;
import com.miledor.minerva.client.android.protocol.Response;

import java.util.Map;

/**
 * 단말 채널 설정 요청에 대한 응답 프로토콜로 keep alive 값이 포함된다.
 */
public class SetupDeviceChannelRes extends Response {
	public static final String JSON_KEY_RESULT_KEEP_ALIVE = "hb";

	private int mKeepAlive;

	public SetupDeviceChannelRes(int result) {
		super(result);
		this.mCmdId = 401;

		this.mResultJson.put("cId", this.mCmdId);
	}

	public SetupDeviceChannelRes(Request req, int result) {
		super(req, result);
	}

	public SetupDeviceChannelRes(Map<String, Object> obResponse, boolean resFlag) {
		super(obResponse);
		// hb must be an Integer in mParams, or the cast and unboxing throw.
		this.mKeepAlive = (Integer) this.mParams.get("hb");
	}

	public SetupDeviceChannelRes(String obResponse, boolean resFlag) {
		super(obResponse);
		this.mKeepAlive = (Integer) this.mParams.get("hb");
	}

	public void setKeepAlive(int keepAlive) {
		this.mParams.put("hb", keepAlive);
		this.mKeepAlive = keepAlive;
	}

	public String describe() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[단말 채널 설정 요청 완료]");

		return buffer.toString();
	}

	public int getKeepAlive() {
		return this.mKeepAlive;
	}
}
