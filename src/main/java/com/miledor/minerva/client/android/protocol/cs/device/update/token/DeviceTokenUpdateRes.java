package com.miledor.minerva.client.android.protocol.cs.device.update.token;

import com.miledor.minerva.client.android.protocol.Request;
import com.miledor.minerva.client.android.protocol.Response;

import java.util.Map;

/**
 * <pre>
 * 소스명 : DeviceTokenUpdateRes.java
 * 설명 :  단말정보 변경 요청 처리 결과
 * </pre>
 */
public class DeviceTokenUpdateRes extends Response {
	/**
	 * 생성자
	 * @param resultCode
	 */
	public DeviceTokenUpdateRes(int resultCode) {
		super(resultCode);
		// 314 matches DeviceTokenUpdateReq. The id is also written into mResultJson under "cId" so
		// the result carries it.
		mCmdId = 314;
		mResultJson.put("cId", mCmdId);
	}

	/**
	 * 생성자
	 * @param srcRequest
	 * @param resultCode
	 */
	public DeviceTokenUpdateRes(Request srcRequest, int resultCode) {
		super(srcRequest, resultCode);
		mCmdId = 314;
		mResultJson.put("cId", mCmdId);
	}

	/**
	 * 생성자 
	 * @param str 생성메시지
	 * @param isFullMessage 전체메시지 여부
	 */
	public DeviceTokenUpdateRes(String str, boolean isFullMessage) {
		// The parsing constructors set no command id themselves, unlike the two above.
		super(str);
	}

	/**
	 * 생성자
	 * @param params 메시지 맵
	 * @param isFullMessage 전체메시지 여부
	 */
	public DeviceTokenUpdateRes(Map<String, Object> params, boolean isFullMessage) {
		super(params);
	}

	@Override
	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append("[단말 정보 변경 요청 완료]");
		sb.append(", 결과:" + mResultCode);
		return sb.toString();
	}

}
