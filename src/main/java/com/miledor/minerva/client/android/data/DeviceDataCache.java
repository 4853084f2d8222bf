/*
 * Holds fixed device details: load, run once from the constructor, sets the phone number and MAC
 * address to "na" and the OS to "Android". No method changes them afterward, and release does
 * nothing.
 */
package com.miledor.minerva.client.android.data;

import com.miledor.minerva.client.android.util.Logger;

public class DeviceDataCache {

    private final static String TAG = "DeviceInfoFetcher";
    private String mOs;
    private String mMacAddress;
    private String mPhoneNumber;

    public DeviceDataCache() {
        load();
    }

    private void load() {
        Logger.debug(TAG, "load enter");

        // 단말 정보 기본값 설정
        mPhoneNumber = "na";
        mMacAddress = "na";
        mOs = "Android";
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getOs() {
        return mOs;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void release() {
    }
}
