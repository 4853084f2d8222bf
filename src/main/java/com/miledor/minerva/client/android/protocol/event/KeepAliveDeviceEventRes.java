package com.miledor.minerva.client.android.protocol.event;

import com.miledor.minerva.client.android.protocol.Event;
import com.miledor.minerva.client.android.protocol.EventRes;

import java.util.Map;

/**
 * <pre>
 * 소스명 : KeepAliveDeviceEventRes.java
 * 설명 : 단말 keep alive 이벤트 응답
 * </pre>
 */
public class KeepAliveDeviceEventRes extends EventRes {
	/**
	 * 생성자
	 * @param resultCode
	 */
	public KeepAliveDeviceEventRes(int resultCode) {
		super(resultCode);
		// Id 1 matches KeepAliveDeviceEvent. It is also written into mResultJson under "cId".
		mCmdId = 1;
		mResultJson.put("cId", mCmdId);
	}

	/**
	 * 생성자
	 * @param srcRequest 원본 이벤트
	 * @param resultCode
	 */
	public KeepAliveDeviceEventRes(Event srcRequest, int resultCode) {
		super(srcRequest, resultCode);
		mCmdId = 1;
		mResultJson.put("cId", mCmdId);
	}

	/**
	 * 생성자 
	 * @param str JSON 문자열
	 * @param isFullMessage 전체메시지 여부
	 */
	public KeepAliveDeviceEventRes(String str, boolean isFullMessage) {
		super(str);

		// "hb" is optional, and when it is absent mKeepAlive stays 0. A present key must hold an
		// Integer, because the value is unboxed into an int.
		if(mParams.containsKey(JSON_KEY_RESULT_KEEP_ALIVE)) {
			mKeepAlive = (Integer)mParams.get(JSON_KEY_RESULT_KEEP_ALIVE);
		}

	}

	/**
	 * 생성자
	 * @param params 메시지 맵
	 * @param isFullMessage 전체메시지 여부
	 */
	public KeepAliveDeviceEventRes(Map<String, Object> params, boolean isFullMessage) {
		super(params);

		if(mParams.containsKey(JSON_KEY_RESULT_KEEP_ALIVE)) {
			mKeepAlive = (Integer)mParams.get(JSON_KEY_RESULT_KEEP_ALIVE);
		}
	}

	/**
	 * 설정KeepAlive
	 * @param keepAlive
	 */
	public void setKeepAlive(int keepAlive) {
		// The field and mParams are set together so the getter and the map agree.
		mKeepAlive = keepAlive;
		mParams.put(JSON_KEY_RESULT_KEEP_ALIVE, mKeepAlive);
	}

	@Override
	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append("[keep alive device res]");
		return sb.toString();
	}

	/**
	 * KeepAlive 읽기
	 * @return KeepAlive
	 */
	public int getKeepAlive() {
		// Returns 0 when the parsed message carried no "hb" entry.
		return mKeepAlive;
	}

	private int mKeepAlive;

	public static final String JSON_KEY_RESULT_KEEP_ALIVE = "hb";
}
