package com.miledor.minerva.client.android.channel;

import com.miledor.minerva.client.android.data.MinervaDataManager;
import com.miledor.minerva.client.android.protocol.Request;
import com.miledor.minerva.client.android.util.Logger;

/**
 * 채널 통신을 담당하는 클래스
 */
public class ChannelManager {

    /**
     * Created eagerly when the class loads, so getInstance() never returns null and needs no
     * locking.
     */
    private static ChannelManager instance = new ChannelManager();
    private static final String TAG = "ChannelManager";

    /**
     * MQ 메세지를 파싱하기 위한 디릴미타 정보
     */
    public static final String JSON_DELIM_STR = "&#|";
    public static final byte JSON_DELIM_BYTE_1 = 0x7c;
    public static final byte JSON_DELIM_BYTE_2 = 0x23;
    public static final byte JSON_DELIM_BYTE_3 = 0x26;

    private ChannelManager() {
    }

    /**
     * 채널을 설정하는 함수
     * 이미 채널이 살아있다면 채널을 재설정하고, 채널이 살아있지 않다면 채널을 새로 열도록 한다.
     */
    public synchronized void setupChannel(String channelUrl) {
        Logger.debug(TAG, "setupChannel enter");
        MinervaDataManager dataManager = MinervaDataManager.getInstance();

        // URL이 바뀌었으면 새 URL을 저장
        if (!channelUrl.equals(dataManager.getChannelUrl())) {
            dataManager.setChannelUrl(channelUrl);
        }

        // 채널 클라이언트 얻음
        ChannelClient channelClient = ChannelClient.getInstance();

        // An alive client is reset rather than set up again.
        if (channelClient.isAlive()) {
            // 채널이 살아있으므로 재설정
            Logger.debug(TAG, "setupChannel 1");
            channelClient.resetChannel();
        } else {
            // 없으므로 새로 설정
            Logger.debug(TAG, "setupChannel 2");
            channelClient.setupChannel();
        }
    }

    /**
     * Not synchronized, unlike setupChannel(), so it can run while a setup is in progress.
     */
    public void releaseChannel() {
        ChannelClient channelClient = ChannelClient.getInstance();
        if (channelClient != null) {
            channelClient.closeChannel();
        }
    }

    public void sendRequest(Request req) {

        ChannelClient client = ChannelClient.getInstance();

        // This checks isConnected(), not isAlive() as setupChannel() does. The request is sent
        // whether or not this setup succeeded.
        if (!client.isConnected()) {
            client.setupChannel();
        }
        client.sendRequest(req);
    }

    public static ChannelManager getInstance() {
        return instance;
    }

}
