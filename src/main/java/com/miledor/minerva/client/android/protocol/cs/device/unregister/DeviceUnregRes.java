package com.miledor.minerva.client.android.protocol.cs.device.unregister;

import com.miledor.minerva.client.android.protocol.Request;
import com.miledor.minerva.client.android.protocol.Response;

import java.util.Map;

/**
 * <pre>
 * 소스명 : DeviceUnregRes.java
 * 설명 :  단말 등록해제 요청 결과
 * </pre>
 */
public class DeviceUnregRes extends Response {
	/**
	 * 생성자
	 * @param resultCode 결과코드
	 */
	public DeviceUnregRes(int resultCode) {
		super(resultCode);
		// 312 matches DeviceUnregReq. The id is also written into mResultJson under "cId" so the
		// result carries it.
		mCmdId = 312;
		mResultJson.put("cId", mCmdId);

	}

	/**
	 * 생성자
	 * @param srcRequest 원본 요청 객체
	 * @param resultCode 결과코드
	 */
	public DeviceUnregRes(Request srcRequest, int resultCode) {
		super(srcRequest, resultCode);
		mCmdId = 312;
		mResultJson.put("cId", mCmdId);
	}

	/**
	 * 생성자
	 * @param str JSON 문자열
	 * @param isFullMessage 전체 메시지인지 여부
	 */
	public DeviceUnregRes(String str, boolean isFullMessage) {
		// The parsing constructors set no command id themselves, unlike the two above.
		super(str);
	}
	
	/**
	 * 생성자
	 * @param params 파라미터 Key-Value pair
	 * @param isFullMessage 전체 메시지인지 여부
	 */
	public DeviceUnregRes(Map<String, Object> params, boolean isFullMessage) {
		super(params);
	}

	@Override
	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append("[단말 등록 해제 요청 완료]");
		sb.append(", 결과:" + mResultCode);
		return sb.toString();
	}

}
