package com.miledor.minerva.client.android.protocol.msg.upstream;

import com.miledor.minerva.client.android.protocol.Request;

import java.util.Map;

/**
 * 업스트림 메시지 요청 클래스
 * 
 */
public class SendUpstreamMsgReq extends Request {
	
	/* client to server 프로토콜 */
	public static final String JSON_KEY_SERVICE_ID = "sId";
	public static final String JSON_KEY_MSG_ID = "mId";
	/**
	 * sRId is the server registration id and dRId the device registration id; both are kept side
	 * by side in mParams.
	 */
	public static final String JSON_KEY_SERVER_REG_ID = "sRId";
	public static final String JSON_KEY_DEVICE_REG_ID = "dRId";
	public static final String JSON_KEY_DATA = "data";
	

	/* 요청 필드 */
	private String mServiceId;
	private String mMsgId;
	private String mServerRegId;
	private String mDeviceRegId;
	private String mData;

	
	/**
	 * 요청 오브젝트 생성자 
	 */
	public SendUpstreamMsgReq() { super(511); }
	
	
	/**
	 * 요청 오브젝트 생성자
	 * 
	 * @param request
	 * @param paramsAlreadyAssigned
	 */
	public SendUpstreamMsgReq(Map<String, Object> request, boolean paramsAlreadyAssigned) {
		// The flag is not read. Every field is a String and none is required, so absent keys just
		// give null, and a non-String value makes the cast throw ClassCastException.
		super(request);
		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		mMsgId = (String)mParams.get(JSON_KEY_MSG_ID);
		mServerRegId = (String)mParams.get(JSON_KEY_SERVER_REG_ID);
		mDeviceRegId = (String)mParams.get(JSON_KEY_DEVICE_REG_ID);
		mData = (String)mParams.get(JSON_KEY_DATA);
	}

	
	/**
	 * 요청 오브젝트 생성자 
	 * 
	 * @param requestJsonStr
	 * @param paramsAlreadyAssigned
	 */
	public SendUpstreamMsgReq(String requestJsonStr, boolean paramsAlreadyAssigned) {
		// Parses the same way as the map constructor, so the two must change together.
		super(requestJsonStr);
		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		mMsgId = (String)mParams.get(JSON_KEY_MSG_ID);
		mServerRegId = (String)mParams.get(JSON_KEY_SERVER_REG_ID);
		mDeviceRegId = (String)mParams.get(JSON_KEY_DEVICE_REG_ID);
		mData = (String)mParams.get(JSON_KEY_DATA);
	}

	
	/**
	 * upstream 요청 상세 설명 반환  
	 */
	@Override
	public String describe() {
		StringBuffer sb = new StringBuffer();
		// The prefix matches SendP2PMsgReq.describe(), so a log line alone does not tell the two
		// requests apart.
		sb.append("[upstream 요청] serviceId:" + mServiceId + ", device:" + mDeviceRegId);
		return sb.toString();
	}
		
	
	/**
	 * 메시지를 전달할 수신자의 serviceId를 설정한다.
	 * 
	 * @param serviceId
	 */
	public void setServiceId(String serviceId) {
		// Setters write mParams and the field together, so the getters and the parameter map
		// agree.
		mParams.put(JSON_KEY_SERVICE_ID, serviceId);
		mServiceId = serviceId;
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
	 * 수신자의 Server 등록 아이디를 설정한다.
	 * 
	 * @param serverRegId
	 */
	public void setServerRegId(String serverRegId) {
		mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
		mServerRegId = serverRegId;
	}
	
	
	/**
	 * 수신자의 Device 등록 아이디를 설정한다.
	 * 
	 * @param deviceRegId
	 */
	public void setDeviceRegId(String deviceRegId) {
		mParams.put(JSON_KEY_DEVICE_REG_ID, deviceRegId);
		mDeviceRegId = deviceRegId;
	}
	
		
	/**
	 * 수신자에게 전달할 데이터를 설정한다.
	 * 
	 * @param data
	 */
	public void setData(String data) {
		mParams.put(JSON_KEY_DATA, data);
		mData = data;
	}
	
	
	/**
	 * 수신자에게 전달할 데이터를 조회한다.
	 * 
	 * @return data
	 */
	public String getData() {
		return mData;
	}
	

	/**
	 * 수신자의 Device 등록 아이디를 조회한다.
	 * 
	 * @return deviceRegId
	 */
	public String getDeviceRegId() {
		return mDeviceRegId;
	}
	
	
	/**
	 * 발송된 메시지에 부여된 아이디를 조회한다.
	 * 
	 * @return msgId
	 */
	public String getMsgId() {
		return mMsgId;
	}
	
	
	/**
	 * 수신자의 서버 등록 아이디를 조회한다.
	 * 
	 * @return serverRegId
	 */
	public String getServerRegId() {
		return mServerRegId;
	}
	
	
	/**
	 * 서비스 아이디를 조회한다.
	 * 
	 * @return serviceId
	 */
	public String getServiceId() {
		return mServiceId;
	}
}
