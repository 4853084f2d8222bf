/*
 * Message classes for a chunked file storage exchange: a setup request and response for upload
 * (command id 901) and for download (905), and per-chunk requests for upload (902) and download
 * (906). The setup responses return a total sequence count and a chunk size, and the chunk
 * requests carry a sequence number, a channel index and a channel count. The setup classes map
 * short JSON keys to fields through Jackson's @JsonProperty.
 */
package com.miledor.minerva.client.android.protocol.storage;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Transfer {

    public static class SetupFileUploadReq {
        @JsonProperty("cId")
        public int mCid = 901;
        @JsonProperty("sId")
        public String mServiceId;
        @JsonProperty("rId")
        public String mRegId;
        @JsonProperty("st")
        public int mSrcType;
        @JsonProperty("fs")
        public int mFileSize;
        @JsonProperty("path")
        public String mStorageFilePath;
    }

    public static class SetupFileUploadRes {
        @JsonProperty("cId")
        public int mCid = 901;
        @JsonProperty("rc")
        public int mResultCode;
        @JsonProperty("path")
        public String mStorageFilePath;
        @JsonProperty("ts")
        public int mTotalSequence;
        @JsonProperty("cs")
        public int mChunkSize;
    }

    public static class FileUploadReq {
        public int mCmdId = 902;
        public String mServiceId;
        public int mSrcType;
        public String mRegId;
        public int mSequence;
        public int mTotalSequence;
        public int mChIdx;
        public int mTotalChannelCnt;
        public int mUploadType;
        public String mFilePath;
        /**
         * Raw chunk bytes; Jackson writes a byte[] as a Base64 string.
         */
        public byte[] mData;
    }

    public static class SetupFileDownloadReq {
        @JsonProperty("cId")
        public int mCid = 905;
        @JsonProperty("sId")
        public String mServiceId;
        @JsonProperty("rId")
        public String mRegId;
        @JsonProperty("st")
        public int mSrcType;
        @JsonProperty("path")
        public String mStorageFilePath;
    }

    public static class SetupFileDownloadRes {
        @JsonProperty("cId")
        public int mCid = 905;
        @JsonProperty("rc")
        public int mResultCode;
        @JsonProperty("path")
        public String mStorageFilePath;
        @JsonProperty("fs")
        public int mFileSize;
        @JsonProperty("ts")
        public int mTotalSequence;
        @JsonProperty("cs")
        public int mChunkSize;
    }

    public static class FileDownloadReq {
        public int mCmdId = 906;
        public String mServiceId;
        public int mSrcType;
        public String mRegId;
        public int mSequence;
        public int mChIdx;
        public int mTotalChannelCnt;
        public int mState;
        public String mFilePath;
    }

}
