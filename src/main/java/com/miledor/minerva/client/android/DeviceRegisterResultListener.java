/*
 * Callback that receives the outcome of device register and unregister requests.
 */
package com.miledor.minerva.client.android;

public interface DeviceRegisterResultListener {
	public void onRegisterResult(int resultCode, String deviceRegId, String resultMsg);
	public void onUnregisterResult(int resultCode, String resultMsg);
}
