/*
 * Builds and reads the command-522 request that carries a batch of P2P messages for a service id.
 * The list constructor turns each MinervaMsg into an ordered key/value map and stores the
 * resulting list and the service id in the inherited mParams. The map and string constructors let
 * Request fill mParams first, then copy the "sId" and "msgs" values into fields. Setters write
 * both mParams and the field, so getters and the sent parameters stay equal.
 */
package com.miledor.minerva.client.android.protocol.msg.p2p;

import com.miledor.minerva.client.android.data.MinervaMsg;
import com.miledor.minerva.client.android.protocol.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * P2P 메시지 전달 요청 클래스
 * 
 */
public class DeliverP2PMsgReq extends Request {
	
	/* client to server 프로토콜 */
	public static final String JSON_KEY_SERVICE_ID = "sId";
	public static final String JSON_KEY_MSGS = "msgs";

	
	/* server to client 프로토콜 */
	public static final String JSON_KEY_SENDER = "s";
	/**
	 * These keys name the entries inside each per-message map built by the list constructor, not
	 * top-level request keys.
	 */
	public static final String JSON_KEY_SERVER_TIME = "svrT";
	public static final String JSON_KEY_MSG_ID = "mId";
	public static final String JSON_KEY_MSG_DATA = "data";
	public static final String JSON_KEY_NOTI_TITLE = "nt";
	public static final String JSON_KEY_NOTI_BODY = "nb";
	
	/* 요청 필드 */
	private String mServiceId;
	/**
	 * Holds the same list object that mParams stores under "msgs".
	 */
	private ArrayList<Object> mMsgs;


	/**
	 * 요청 오브젝트 생성자 
	 */
	public DeliverP2PMsgReq() { super(522); }
	

	/**
	 * 요청 오브젝트 생성자 
	 * 
	 * @param serviceId
	 * @param msgs
	 */
	public DeliverP2PMsgReq(String serviceId, LinkedList<MinervaMsg> msgs) {
		super(522); 
		
		ArrayList<Object> msgJsonArray = null;
        
		// A null or empty list leaves msgJsonArray null, and that null is what gets stored under
		// "msgs".
		if (msgs != null) {
			int size = msgs.size();
			
	        if (size > 0) {
	        	msgJsonArray = new ArrayList<Object>();
	        	
	    		for(int idx = 0; idx < size; idx++) {
	    			MinervaMsg msg = msgs.get(idx);
	    			
		            // LinkedHashMap keeps entries in the order they are put: s, data, mId, svrT,
		            // then nt and nb when present.
		            Map<String, Object> msgJson = new LinkedHashMap<String, Object>();
		            
		            msgJson.put(JSON_KEY_SENDER, msg.getSenderId());
		            msgJson.put(JSON_KEY_MSG_DATA, msg.getData());
		            msgJson.put(JSON_KEY_MSG_ID, msg.getMsgId());
		            msgJson.put(JSON_KEY_SERVER_TIME, msg.getServerTime());
		            
		            String notiTitle = msg.getNotiTitle();
		            String notiBody  = msg.getNotiBody();
		            
		            // Title and body are added only when non-null, so a message with a title but
		            // no body gives a five-entry map with no "nb" key.
		            if(notiTitle!=null) {
		            	msgJson.put(JSON_KEY_NOTI_TITLE, notiTitle);
		            }
		            
		            if(notiBody!=null) {
		            	msgJson.put(JSON_KEY_NOTI_BODY, notiBody);
		            }
		            
		            msgJsonArray.add(msgJson);	        	
	        	}
	        }
		}

		mMsgs = msgJsonArray;		
		mServiceId = serviceId;
		
		mParams.put(JSON_KEY_MSGS, msgJsonArray);				
		mParams.put(JSON_KEY_SERVICE_ID, mServiceId);		
	}
	
	
	/**
	 * 요청 오브젝트 생성자
	 * 
	 * @param request
	 * @param paramsAlreadyAssigned
	 */
	@SuppressWarnings("unchecked")
	public DeliverP2PMsgReq(Map<String, Object> request, boolean paramsAlreadyAssigned) {
		// The flag is not read; absent keys give null fields, and a value of another type throws
		// ClassCastException.
		super(request);
		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		mMsgs = (ArrayList<Object>)mParams.get(JSON_KEY_MSGS);		
	}

	
	/**
	 * 요청 오브젝트 생성자 
	 * 
	 * @param requestJsonStr
	 * @param paramsAlreadyAssigned
	 */
	@SuppressWarnings("unchecked")
	public DeliverP2PMsgReq(String requestJsonStr, boolean paramsAlreadyAssigned) {
		super(requestJsonStr);
		mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
		mMsgs = (ArrayList<Object>)mParams.get(JSON_KEY_MSGS);		
	}

	
	/**
	 * 요청 상세 설명 반환  
	 */
	@Override
	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append("업스트림 메시지전달 요청]" + mMsgs.size() + "개 메시지 전달 ");
		return sb.toString();
	}
		
	
	/**
	 * 메시지를 전달할 수신자의 serviceId를 설정한다.
	 * 
	 * @param serviceId
	 */
	public void setServiceId(String serviceId) {
		// Writing mParams and the field together keeps getServiceId() equal to the value that is
		// sent.
		mParams.put(JSON_KEY_SERVICE_ID, serviceId);
		mServiceId = serviceId;
	}
	
	
	/**
	 * 메시지 리스트를 설정한다.
	 * 
	 * @param msgs
	 */
	public void setMsgs(ArrayList<Object> msgs) {
		mParams.put(JSON_KEY_MSGS, msgs);
		mMsgs = msgs;
	}

	
	/**
	 * 메시지들을 조회한다. 
	 * 
	 * @return msgs
	 */
	public ArrayList<Object> getMsgs() {
		return mMsgs;
	}
	
	
	/**
	 * serviceId를 조회한다. 
	 * 
	 * @return serviceId
	 */
	public String getServiceId() {
		return mServiceId;
	}
}
