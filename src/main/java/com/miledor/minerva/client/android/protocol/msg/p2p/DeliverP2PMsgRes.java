package com.miledor.minerva.client.android.protocol.msg.p2p;

import com.miledor.minerva.client.android.protocol.Request;
import com.miledor.minerva.client.android.protocol.Response;

import java.util.ArrayList;
import java.util.Map;

/**
 * 메시지 전달 응답 객체
 * 
 */
public class DeliverP2PMsgRes extends Response {
    
    /* 응답 필드 */
    public static final String JSON_KEY_SERVICE_ID = "sId";
    /**
     * Same key text as the device registration id in SendP2PMsgReq.
     */
    public static final String JSON_KEY_DEVICE_ID = "dRId";
    public static final String JSON_KEY_MSG_IDS = "mIds";
                
    private String mServiceId;
    private String mDeviceRegId;
    private ArrayList<String> mMsgIds;
    
    /**
     * 요청으로부터 응답 생성
     * 
     * @param request
     * @param resultCode
     */
    public DeliverP2PMsgRes(Request request, int resultCode) {
        super(request, resultCode);
    }
    
    
    /**
     * 응답 객체 생성
     * 
     * @param resultCode
     */
    public DeliverP2PMsgRes(int resultCode) {
        super(resultCode);
        // 522 matches DeliverP2PMsgReq; cId is written into the result JSON here because only a
        // result code was given.
        this.mCmdId = 522;
        this.mResultJson.put("cId", mCmdId);
    }
    
    
    /**
     * 응답 객체 생성
     * 
     * @param result
     * @param paramsAlreadyAssigned
     */
    @SuppressWarnings("unchecked")
    public DeliverP2PMsgRes(Map<String, Object> result, boolean paramsAlreadyAssigned) {
        // The flag is not read. Missing keys leave the fields null, and a value of another type
        // makes the cast throw ClassCastException.
        super(result);
        mServiceId = (String) mParams.get(JSON_KEY_SERVICE_ID);
        mDeviceRegId = (String) mParams.get(JSON_KEY_DEVICE_ID);
        // Only the list type is checked by this cast, so a non-String element fails only where it
        // is later read as a String.
        mMsgIds = (ArrayList<String>) mParams.get(JSON_KEY_MSG_IDS);
    }

    
    /**
     * 응답 객체 생성
     * 
     * @param resultJson
     * @param paramsAlreadyAssigned
     */
    @SuppressWarnings("unchecked")
    public DeliverP2PMsgRes(String resultJson, boolean paramsAlreadyAssigned) {
        super(resultJson);
        mServiceId = (String) mParams.get(JSON_KEY_SERVICE_ID);
        mDeviceRegId = (String) mParams.get(JSON_KEY_DEVICE_ID);
        mMsgIds = (ArrayList<String>) mParams.get(JSON_KEY_MSG_IDS);
    }

    
    /**
     * p2p 응답 상세 설명 반환  
     */
    @Override
    public String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append("[업스트림 메시지전달  완료] " + mMsgIds.size() + "개 메시지 전달 ");
        return sb.toString();
    }
    
    
    /**
     * 메시지를 전달할 수신자의 serviceId를 설정한다.
     * 
     * @param serviceId
     */
    public void setServiceId(String serviceId) {
        // Each setter writes both mParams and the field, so the getters and the parameter map
        // agree.
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
        mServiceId = serviceId;
    }
    
    
    /**
     * 메시지 아이디 리스트를 설정한다.
     * 
     * @param msgIds
     */
    public void setMsgIds(ArrayList<String> msgIds) {
        mParams.put(JSON_KEY_MSG_IDS, msgIds);
        mMsgIds = msgIds;
    }
    
    
    /**
     * 수신자의 Device 등록 아이디를 설정한다.
     * 
     * @param deviceRegId
     */
    public void setDeviceRegId(String deviceRegId) {
        mParams.put(JSON_KEY_DEVICE_ID, deviceRegId);
        mDeviceRegId = deviceRegId;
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
     * 메시지 아이디를 조회한다.
     * 
     * @return msgIds
     */
    public ArrayList<String> getMsgIds() {
        return mMsgIds;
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
