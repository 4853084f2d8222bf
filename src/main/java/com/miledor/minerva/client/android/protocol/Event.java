package com.miledor.minerva.client.android.protocol;

import java.util.Map;

public abstract class Event extends Request {
	
	/**
	 * 수신된 이벤트로 인스턴스 생성
	 * @param jsonMap
	 * @param isResent
	 */
	public Event(Map<String, Object> jsonMap, boolean isResent) {
		super(jsonMap);
	}
	
	public Event(String jsonString, boolean isResent) {
		super(jsonString);
	}
	
	/**
	 * 생성 직후에는 파라미터 빈 값
	 * @param cmdId
	 */
	public Event(int cmdId) {
		super(cmdId);
	}
}
