/*
 * Callback that receives batches of incoming JSON messages and the result code of each P2P or
 * upstream send.
 */
package com.miledor.minerva.client.android;

import java.util.ArrayList;

import org.json.JSONObject;

public interface MessageListener {
	public void onMsgReceived(ArrayList<JSONObject> msg);
	public void onSendP2PMsgResult(int resultCode, String msgId, String resultMsg);
	public void onSendUpstreamMsgResult(int resultCode, String msgId, String resultMsg);
}
