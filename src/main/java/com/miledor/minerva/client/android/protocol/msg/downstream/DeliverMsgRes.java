/*
 * Models the result of a downstream delivery as a Response with code 504, carrying the device
 * registration id, service id, delivered message ids and duplicated message ids. Decoding reads
 * dRId, sId, mIds and dMIds from the inherited mParams map, and each setter writes the map and its
 * field together. describe counts only the delivered ids.
 */
package com.miledor.minerva.client.android.protocol.msg.downstream;

import com.miledor.minerva.client.android.protocol.Request;
import com.miledor.minerva.client.android.protocol.Response;

import java.util.ArrayList;
import java.util.Map;

/**
 * <pre>
 * 소스명 : DeliverMsgRes.java
 * 설명 : 단말로 전달된 메시지 결과
 * </pre>
 */
public class DeliverMsgRes extends Response {
	/**
	 * 생성자
	 * @param resultCode
	 */
	public DeliverMsgRes(int resultCode) {
		// Builds an outgoing result and records command 504 in mResultJson under cId.
		super(resultCode);
		mCmdId = 504;
		mResultJson.put("cId", mCmdId);
	}
	
	/**
	 * 생성자
	 * @param srcRequest
	 * @param resultCode
	 */
	public DeliverMsgRes(Request srcRequest, int resultCode) {
		super(srcRequest, resultCode);
	}
	
	public DeliverMsgRes(Map<String, Object> params, boolean isFullMessage) {
		super(params);
		
		// Missing keys leave fields null; mIds and dMIds must be ArrayList values when present, or
		// the cast throws ClassCastException.
		mDeviceRegId = (String)mParams.get(JSON_KEY_RESULT_DEVICE_REG_ID);
		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		mMsgIds = (ArrayList<String>)mParams.get(JSON_KEY_MSG_IDS);
		mDuplicatedMsgIds = (ArrayList<String>)mParams.get(JSON_KEY_DUP_MSG_IDS);
	}
	
	public DeliverMsgRes(String str, boolean isFullMessage) {
		super(str);
		
		mDeviceRegId = (String)mParams.get(JSON_KEY_RESULT_DEVICE_REG_ID);
		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		mMsgIds = (ArrayList<String>)mParams.get(JSON_KEY_MSG_IDS);
		mDuplicatedMsgIds = (ArrayList<String>)mParams.get(JSON_KEY_DUP_MSG_IDS);
	}

	/**
	 * Requires mIds to be set; with two delivered ids the text is [메시지전달 요청 완료] 2개 메시지 전달 followed
	 * by a space, and duplicated ids are not counted.
	 */
	@Override
	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append("[메시지전달 요청 완료] " + mMsgIds.size() + "개 메시지 전달 ");
		return sb.toString();
	}
	
	public void setDeviceRegId(String deviceRegId) {
		mParams.put(JSON_KEY_RESULT_DEVICE_REG_ID, deviceRegId);
		mDeviceRegId = deviceRegId;
	}
	
	/**
	 * The list is shared by reference between mParams and the field.
	 */
	public void setMsgIds(ArrayList<String> msgIds) {
		mParams.put(JSON_KEY_MSG_IDS, msgIds);
		mMsgIds = msgIds;
	}
	
	public void setDupMsgIds(ArrayList<String> msgIds) {
		mParams.put(JSON_KEY_DUP_MSG_IDS, msgIds);
		mDuplicatedMsgIds = msgIds;
	}
	
	public void setServiceId(String serviceId) {
		mParams.put(JSON_KEY_SERVICE_ID, serviceId);
		mServiceId = serviceId;
	}
	public String getDeviceRegId() {
		return mDeviceRegId;
	}
	
	public ArrayList<String> getDupMsgIds() {
		return mDuplicatedMsgIds;
	}
	
	public ArrayList<String> getMsgIds() {
		return mMsgIds;
	}
	
	public String getServiceId() {
		return mServiceId;
	}
	
	
	private String mDeviceRegId;
	
	private ArrayList<String> mMsgIds;	
	private ArrayList<String> mDuplicatedMsgIds;
	private String mServiceId;
	
	public static final String JSON_KEY_SERVICE_ID = "sId";
	public static final String JSON_KEY_RESULT_DEVICE_REG_ID = "dRId";
	public static final String JSON_KEY_DUP_MSG_IDS = "dMIds";		
	public static final String JSON_KEY_MSG_IDS = "mIds";			

}
