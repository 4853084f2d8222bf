/*
 * Integer codes shared across the protocol: device, storage and server types; device, upload and
 * download states; message-queue support flags; and command ids. Command ids are grouped by
 * hundreds, with each group constant being the base of the range its commands fall in, such as 311
 * to 314 under 300. All values are plain literals, and nothing here computes one from another.
 */
package com.miledor.minerva.client.android.protocol;

public class MinervaProtocol {
    /**
     * Odd values are Android variants and even values are iOS, paired for native, Cordova and
     * React.
     */
    public static final int DEVICE_TYPE_ANDROID = 1;
    public static final int DEVICE_TYPE_IOS = 2;
    public static final int DEVICE_TYPE_CORDOVA_ANDROID = 3;
    public static final int DEVICE_TYPE_CORDOVA_IOS = 4;
    public static final int DEVICE_TYPE_REACT_ANDROID = 5;
    public static final int DEVICE_TYPE_REACT_IOS = 6;

    /**
     * These repeat the values of DEVICE_TYPE_ANDROID and DEVICE_TYPE_IOS in a separate set.
     */
    public static final int STORAGE_DEVICE_TYPE_ANDROID = 1;
    public static final int STORAGE_DEVICE_TYPE_IOS = 2;

    public static final int DEVICE_STATE_ACTIVE = 1;
    public static final int DEVICE_STATE_INACTIVE = 2;
    public static final int DEVICE_STATE_LONG_INACTIVE = 3;

    /**
     * Numbered 100 to 106, so their values do not overlap the small device and state codes above.
     */
    public static final int STORAGE_SERVER_TYPE_REST = 100;
    public static final int STORAGE_SERVER_TYPE_JAVA = 101;
    public static final int STORAGE_SERVER_TYPE_CSHART = 102;
    public static final int STORAGE_SERVER_TYPE_CPP = 103;
    public static final int STORAGE_SERVER_TYPE_NODEJS = 104;
    public static final int STORAGE_SERVER_TYPE_PYTHON = 105;
    public static final int STORAGE_SERVER_TYPE_PHP = 106;

    public static final int UPLOAD_STATE_PROGRESS = 1;
    public static final int UPLOAD_STATE_COMPLETED = 2;
    public static final int UPLOAD_STATE_MISSED = 3;
    public static final int UPLOAD_STATE_MISSED_PROGRESS = 4;

    public static final int UPLOAD_TYPE_SEQUENCE = 1;
    public static final int UPLOAD_TYPE_MISSED = 2;

    public static final int DOWNLOAD_STATE_SEQEUNCE_ING = 1;
    public static final int DOWNLOAD_STATE_MISSED_ING = 2;

    public static final int MSG_Q_NOT_SUPPORT = 0;
    public static final int MSG_Q_SUPPORT = 1;

    /**
     * Event Group
     */
    public static final int EVENT_GRP_ID = 0;
        /**
         * Group 0 holds the heartbeat command, the only command id below 100.
         */
        public static final int EVT_HEARTBEAT_DEVICE_CMD_ID = 1;

    /**
     * Common Service Group
     */
    public static final int CS_GRP_ID = 300;
        public static final int CS_DEVICE_REG_CMD_ID = 311;
        public static final int CS_DEVICE_UNREG_CMD_ID = 312;
        public static final int CS_DEVICE_UPDATE_DRN_CMD_ID = 313;
        public static final int CS_DEVICE_TOKEN_UPDATE_CMD_ID = 314;

    /**
     * Channel Group
     */
    public static final int CHANNEL_GRP_ID = 400;
        public static final int CH_SETUP_DEVICE_CHANNEL_CMD_ID = 401;
        public static final int CH_CLOSE_DEVICE_CHANNEL_CMD_ID = 402;

    /**
     * Message Group
     */
    public static final int MSG_GRP_ID = 500;
        /**
         * Ids inside a group are not contiguous; the message group uses 504, 511, 521, 522 and
         * 581.
         */
        public static final int MSG_DELIVER_CMD_ID = 504;
        public static final int MSG_SEND_UPSTREAM_CMD_ID = 511;
        public static final int MSG_SEND_P2P_CMD_ID = 521;
        public static final int MSG_DELIVER_P2P_CMD_ID = 522;
        public static final int MSG_DELIVER_CUSTOM_PUSH_NOTI_CMD_ID = 581;

    /**
     * File Group
     */
    public static final int FILE_GRP_ID = 900;
        public static final int FILE_UPLOAD_INIT_CMD_ID = 901;
        public static final int FILE_UPLOAD_CMD_ID = 902;
        public static final int FILE_UPLOAD_CANCEL_CMD_ID = 903;
        /**
         * Download ids start at 905, and no constant here takes 904.
         */
        public static final int FILE_DOWNLOAD_INIT_CMD_ID = 905;
        public static final int FILE_DOWNLOAD_CMD_ID = 906;
        public static final int FILE_DOWNLOAD_CANCEL_CMD_ID = 907;

}
