package com.miledor.minerva.client.android.protocol;

import java.util.Map;

public abstract class EventRes extends Response {
	
	/**
	 * 수신된 이벤트로 인스턴스 생성
	 * @param jsonString
	 */
	public EventRes(String jsonString) {
		super(jsonString);
	}

	/**
	 * 수신된 이벤트로 인스턴스 생성
	 * @param jsonMap
	 */
	public EventRes(Map<String, Object> jsonMap) {
		super(jsonMap);
	}

	/**
	 * 생성 직후에는 파라미터 빈 값
	 * @param resultCode
	 */
	public EventRes(int resultCode) {
		super(resultCode);
	}

	public EventRes(Event req, int resultCode) {
		super(req, resultCode);
	}
}
