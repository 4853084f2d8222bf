package com.miledor.minerva.client.android.protocol.msg.custompush;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Plain Jackson-mapped object; each field serializes under the short name in its annotation, and
 * cId defaults to 581.
 */
public class NotiDeliveredReq {
	@JsonProperty("cId")
	public int mCommandId = 581;
	@JsonProperty("dId")
	public String mDeviceRegId;
	@JsonProperty("sId")
	public String mServiceId;
	@JsonProperty("mId")
	public String mMsgId;
}
