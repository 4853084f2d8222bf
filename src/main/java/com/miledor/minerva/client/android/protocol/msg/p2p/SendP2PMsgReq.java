package com.miledor.minerva.client.android.protocol.msg.p2p;

import com.miledor.minerva.client.android.protocol.Request;

import java.util.ArrayList;
import java.util.Map;

/**
 * P2P 메시지 전송 요청 클래스
 * 
 */
public class SendP2PMsgReq extends Request {
    
    /* client to server 프로토콜 */
    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_MSG_ID = "mId";
    public static final String JSON_KEY_DEVICE_REG_ID = "dRId";
    public static final String JSON_KEY_DEVICE_REG_IDS = "dRIds";
    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_NOTI_TITLE = "nt";
    public static final String JSON_KEY_NOTI_BODY = "nb";
    public static final String JSON_KEY_NOTI_SOUND = "ns";
    /**
     * Holds an int flag, not a boolean.
     */
    public static final String JSON_KEY_SUPPORT_MSG_Q = "q";
              
    /* 요청 필드 */
    private String mServiceId;
    private String mMsgId;
    private String mDeviceRegId;
    private ArrayList<String> mDeviceRegIds;
    private String mData;
    /**
     * Stays 0 when the no-argument constructor is used and setSupportMsgQ is never called, and q
     * is then absent from mParams.
     */
    private int mSupportMsgQ;
    private String mNotiTitle;
    private String mNotiBody;
    private String mNotiSound;


    /**
     * 요청 오브젝트 생성자 
     */
    public SendP2PMsgReq() {
        // Command id 521 pairs with SendP2PMsgRes, which sets the same id.
        super(521); 
    }
    
    
    /**
     * 요청 오브젝트 생성자
     * 
     * @param request
     * @param paramsAlreadyAssigned
     */
    @SuppressWarnings("unchecked")
    public SendP2PMsgReq(Map<String, Object> request, boolean paramsAlreadyAssigned) {
        // The flag is not read; fields come from mParams after the parent constructor has run, and
        // absent keys give null, or 0 for q.
        super(request);
        mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
        mMsgId = (String)mParams.get(JSON_KEY_MSG_ID);
        mDeviceRegId = (String)mParams.get(JSON_KEY_DEVICE_REG_ID);
        mDeviceRegIds = (ArrayList<String>)mParams.get(JSON_KEY_DEVICE_REG_IDS);
        mData = (String)mParams.get(JSON_KEY_DATA);        
        // A missing q gives 0; another number type than Integer throws ClassCastException.
        mSupportMsgQ = mParams.get(JSON_KEY_SUPPORT_MSG_Q) == null ? 0 : (Integer) mParams.get(JSON_KEY_SUPPORT_MSG_Q);
        
        // 노티피케이션 
        if(mParams.containsKey(JSON_KEY_NOTI_TITLE)) {
            mNotiTitle = (String) mParams.get(JSON_KEY_NOTI_TITLE);    
        }
        if(mParams.containsKey(JSON_KEY_NOTI_BODY)) {
            mNotiBody = (String) mParams.get(JSON_KEY_NOTI_BODY);    
        }
        if(mParams.containsKey(JSON_KEY_NOTI_SOUND)) {
            mNotiSound = (String) mParams.get(JSON_KEY_NOTI_SOUND);    
        }                
    }

    
    /**
     * 요청 오브젝트 생성자 
     * 
     * @param requestJsonStr
     * @param paramsAlreadyAssigned
     */
    @SuppressWarnings("unchecked")
    public SendP2PMsgReq(String requestJsonStr, boolean paramsAlreadyAssigned) {
        // Parses the same way as the map constructor, so the two must change together.
        super(requestJsonStr);
        mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
        mMsgId = (String)mParams.get(JSON_KEY_MSG_ID);
        mDeviceRegId = (String)mParams.get(JSON_KEY_DEVICE_REG_ID);
        mDeviceRegIds = (ArrayList<String>)mParams.get(JSON_KEY_DEVICE_REG_IDS);
        mData = (String)mParams.get(JSON_KEY_DATA);
        mSupportMsgQ = mParams.get(JSON_KEY_SUPPORT_MSG_Q) == null ? 0 : (Integer) mParams.get(JSON_KEY_SUPPORT_MSG_Q);

        // 노티피케이션 
        if(mParams.containsKey(JSON_KEY_NOTI_TITLE)) {
            mNotiTitle = (String) mParams.get(JSON_KEY_NOTI_TITLE);    
        }
        if(mParams.containsKey(JSON_KEY_NOTI_BODY)) {
            mNotiBody = (String) mParams.get(JSON_KEY_NOTI_BODY);    
        }
        if(mParams.containsKey(JSON_KEY_NOTI_SOUND)) {
            mNotiSound = (String) mParams.get(JSON_KEY_NOTI_SOUND);    
        }        
    }

    
    /**
     * 요청 상세 설명 반환  
     */
    @Override
    public String describe() {
        StringBuffer sb = new StringBuffer();
        // Shows only the single device id, not the id list.
        sb.append("[upstream 요청] serviceId:" + mServiceId + ", device:" + mDeviceRegId);
        return sb.toString();
    }
        
    
    /**
     * 메시지를 전달할 수신자의 serviceId를 설정한다.
     * 
     * @param serviceId
     */
    public void setServiceId(String serviceId) {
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
     * 수신자의 Device 등록 아이디를 설정한다.
     * 
     * @param deviceRegId
     */
    public void setDeviceRegId(String deviceRegId) {
        mParams.put(JSON_KEY_DEVICE_REG_ID, deviceRegId);
        mDeviceRegId = deviceRegId;
    }


    /**
     * 수신자의 Device 등록 아이디 리스트를 설정한다.
     * 
     * @param deviceRegIds
     */
    public void setDeviceRegIds(ArrayList<String> deviceRegIds) {
        // The list is stored as given, so the caller's later changes to it show in both mParams
        // and the field.
        mParams.put(JSON_KEY_DEVICE_REG_IDS, deviceRegIds);
        mDeviceRegIds = deviceRegIds;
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
     * 메시지 큐 지원 여부를 설정한다.
     * 
     * @param supportMsgQ
     */    
    public void setSupportMsgQ(int supportMsgQ) {
        // Autoboxed to Integer, the type the parsing constructors cast q back to.
        mParams.put(JSON_KEY_SUPPORT_MSG_Q, supportMsgQ);
        mSupportMsgQ = supportMsgQ;
    }  


    /**
     * 노티피케이션에 전달할 메시지의 타이틀를 설정한다.
     * 
     * @param notiTitle
     */    
    public void setNotiTitle(String notiTitle) {
        // Passing null still adds the key, so containsKey is true afterwards while both the value
        // and the field are null.
        mParams.put(JSON_KEY_NOTI_TITLE, notiTitle);
        mNotiTitle = notiTitle;
    }      
    
    
    /**
     * 노티피케이션에 전달할 메시지 본문을 설정한다.
     * 
     * @param notiBody
     */    
    public void setNotiBody(String notiBody) {
        mParams.put(JSON_KEY_NOTI_BODY, notiBody);
        mNotiBody = notiBody;
    }  
    
        
    /**
     * 노티피케이션 사운드를 설정한다.
     * 
     * @param notiSound
     */    
    public void setNotiSound(String notiSound) {
        mParams.put(JSON_KEY_NOTI_SOUND, notiSound);
        mNotiSound = notiSound;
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
     * 수신자의 Device 등록 아이디 리스트를 조회한다.
     * 
     * @return deviceRegIds
     */
    public ArrayList<String> getDeviceRegIds() {
        return mDeviceRegIds;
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
     * 노티피케이션 본문을 조회한다.
     * 
     * @return notiBody
     */
    public String getNotiBody() {
        return mNotiBody;
    }
 
    
    /**
     * 노티피케이션 사운드를 조회한다.
     * 
     * @return notiSound
     */
    public String getNotiSound() {
        return mNotiSound;
    }        
    
    
    /**
     * 노티피케이션 타이틀을 조회한다.
     * 
     * @return notiTitle
     */
    public String getNotiTitle() {
        return mNotiTitle;
    }            
    
    
    /**
     * 서비스 아이디를 조회한다.
     * 
     * @return serviceId
     */
    public String getServiceId() {
        return mServiceId;
    }
    
    
    /**
     * 메시지 큐 지원 여부를 조회한다.
     * 
     * @return supportMsgQ
     */
    public int getSupportMsgQ() {
        return mSupportMsgQ;
    }


}
