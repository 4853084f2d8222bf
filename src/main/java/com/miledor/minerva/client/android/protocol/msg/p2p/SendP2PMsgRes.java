package com.miledor.minerva.client.android.protocol.msg.p2p;

import com.miledor.minerva.client.android.protocol.Request;
import com.miledor.minerva.client.android.protocol.Response;

import java.util.Map;

/**
 * P2P 메시지 전송 응답 객체
 * 
 */
public class SendP2PMsgRes extends Response {
	
	/* 응답 필드 */
	public static final String JSON_KEY_MSG_ID = "mId";
				
	private String mMsgId;
	
	/**
	 * 요청으로부터 응답 생성
	 * 
	 * @param request
	 * @param resultCode
	 */
	public SendP2PMsgRes(Request request, int resultCode) {
		super(request, resultCode);
	}
	
	
	/**
	 * 응답 객체 생성
	 * 
	 * @param resultCode
	 */
	public SendP2PMsgRes(int resultCode) {
		super(resultCode);
		// 521 matches SendP2PMsgReq; cId is written into the result JSON here because only a
		// result code was given.
		this.mCmdId = 521;
		this.mResultJson.put("cId", mCmdId);
	}
	
	
	/**
	 * 응답 객체 생성
	 * 
	 * @param result
	 * @param paramsAlreadyAssigned
	 */
	public SendP2PMsgRes(Map<String, Object> result, boolean paramsAlreadyAssigned) {
		// The flag is not read; a missing mId key leaves mMsgId null.
		super(result);
		mMsgId = (String) mParams.get(JSON_KEY_MSG_ID);
	}

	
	/**
	 * 응답 객체 생성
	 * 
	 * @param resultJson
	 * @param paramsAlreadyAssigned
	 */
	public SendP2PMsgRes(String resultJson, boolean paramsAlreadyAssigned) {
		super(resultJson);
		mMsgId = (String) mParams.get(JSON_KEY_MSG_ID);
	}

	
	/**
	 * 메시지 아이디를 설정한다.
	 * 
	 * @param msgId
	 */
	public void setMsgId(String msgId) {
		mParams.put(JSON_KEY_MSG_ID, msgId);
		mMsgId = msgId;
	}
	
	
	/**
	 * p2p 응답 상세 설명 반환  
	 */
	@Override
	public String describe() {
		StringBuffer sb = new StringBuffer();
		// Fixed text; the message id is not included.
		sb.append("[p2p 요청 완료]");
		return sb.toString();
	}
		
	
	/**
	 * 메시지 아이디를 조회한다.
	 * 
	 * @return msgId
	 */
	public String getMsgId() {
		return mMsgId;
	}
}
