package com.miledor.minerva.client.android.storage;

import android.os.Build;
import android.util.Log;

import com.miledor.minerva.client.android.StorageTransferListener;
import com.miledor.minerva.client.android.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * One socket connection per channel index. The thread sends one sequential-download request for
 * each sequence in mSeqs, then keeps reading responses until closed, reporting everything to
 * mDownReadyQ.
 */
class DownloadChannelClient extends Thread {
    private AsynchronousSocketChannel mChannel;
    private AsynchronousChannelGroup mChannelGroup;
    private String mChannelUrl;
    private int mChunkSize;
    private int mInputBufferSize;
    private int mChannelIdx;
    private int mChannelSize;
    private String mSvcId, mRegId, mStorageFilePath;
    private DownloadQueue mDownReadyQ;
    private StorageTransferListener mStorageTransferListener;
    private ArrayList<Integer> mSeqs;
    private boolean mIsSetup, mFinalized;
    private static final String TAG = "DownloadFileChannelClient";
    private static Charset utf8Charset = Charset.forName("UTF-8");

    DownloadChannelClient(AsynchronousChannelGroup channelGrp, String url, String svcId, String regId, String storageFilePath, int chunkSize, int channelIdx, int channelSize, DownloadQueue downReadyQ, ArrayList<Integer> seqs) {
        super(TAG);
        mChannelGroup = channelGrp;
        mChannelUrl = url;
        mSvcId = svcId;
        mRegId = regId;
        mStorageFilePath = storageFilePath;
        mChunkSize = chunkSize;
        // The read buffer holds a full chunk plus room for the response header and file name. The
        // header is six ints (24 bytes), so a file name over 276 bytes no longer fits beside a
        // full chunk.
        mInputBufferSize = mChunkSize + 300;
        mChannelIdx = channelIdx;
        mChannelSize = channelSize;
        mDownReadyQ = downReadyQ;
        mSeqs = seqs;
    }

    boolean isConnected() {
        return isAlive() && mIsSetup;
    }

    /**
     * mFinalized is set before interrupting, so the woken thread leaves its read loop instead of
     * reading again.
     */
    void closeChannel() {
        mFinalized = true;
        interrupt();
    }

    /**
     * Interrupts without finalizing. A blocked read fails, is reported as a broken channel and
     * ends the loop. A sleeping thread just continues reading.
     */
    void resetChannel() {
        interrupt();
    }

    /**
     * Called from the DownloadHandler thread on the socket this thread reads from. It waits for
     * the write to finish, so the caller can clear and reuse its buffer afterwards. It does
     * nothing while mChannel is null; the field is read once, as run() may null it meanwhile.
     */
    void downloadChunk(ByteBuffer input) {
        AsynchronousSocketChannel channel = mChannel;
        if (channel != null) {
            try {
                channel.write(input).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    public void run() {
        Logger.debug(TAG, "run enter");

        // connect to server and send svcId, regId
        int index = mChannelUrl.indexOf(":");
        // mChannelUrl must contain a colon. The text before the first one is the host and the rest
        // must parse as an int port; otherwise run ends with an exception before connecting.
        String ip = mChannelUrl.substring(0, index);
        int channelPort = Integer.parseInt(mChannelUrl.substring(index + 1, mChannelUrl.length()));
        InetSocketAddress addr = new InetSocketAddress(ip, channelPort);
        ByteBuffer readBuffer = ByteBuffer.allocate(mInputBufferSize);
        try {
            mIsSetup = false;
            if (mChannel == null) {
                mChannel = AsynchronousSocketChannel.open(mChannelGroup);
            }
            mChannel.connect(addr).get();
            mIsSetup = true;
        } catch (Exception e) {
            e.printStackTrace();
            release();
            return;
        }
        if (mChannel != null) {
            int size = mSeqs.size();
            // send svcId, regId, filePath, transfer type, id and count first
            byte[] svcId = mSvcId.getBytes(utf8Charset);
            int svcIdSize = svcId.length;
            byte[] regId = mRegId.getBytes(utf8Charset);
            int regIdSize = regId.length;
            byte[] storageFilePath = mStorageFilePath.getBytes(utf8Charset);
            int storageFilePathSize = storageFilePath.length;
            int channelSize = mChannelSize;
            // Nine ints take 36 bytes, then svcId, regId and path.
            ByteBuffer sendBuffer = ByteBuffer.allocate(36 + svcIdSize + regIdSize + storageFilePathSize);
            for (int i = 0; i < size; ++i) {
                try {
                    int seq = mSeqs.get(i);
                    // The field order must match what the server parses. Only the transfer type
                    // differs from the missed-chunk request in DownloadHandler.
                    sendBuffer.putInt(906);
                    sendBuffer.putInt(svcIdSize);
                    sendBuffer.put(svcId);
                    sendBuffer.putInt(regIdSize);
                    sendBuffer.put(regId);
                    sendBuffer.putInt(storageFilePathSize);
                    sendBuffer.put(storageFilePath);
                    sendBuffer.putInt(1);
                    // chunk transfer type 1: sequential download
                    sendBuffer.putInt(1);
                    sendBuffer.putInt(channelSize);
                    sendBuffer.putInt(mChannelIdx);
                    sendBuffer.putInt(seq);
                    ((Buffer) sendBuffer).flip();
                    mChannel.write(sendBuffer).get();
                    ((Buffer) sendBuffer).clear();

                    // One read follows each request, then a 200 ms pause before the next request. A
                    // response split over reads is finished by later ones.
                    int byteRead = 0;
                    try {
                        byteRead = mChannel.read(readBuffer).get();
                    } catch (Exception e) {
                        mFinalized = true;
                        break;
                    }
                    if (byteRead > 0) {
                        handleDownloadResponses(readBuffer, byteRead);
                    } else if (byteRead == 0) {
                        // continue
                    } else {
                        // A negative count means the peer closed the stream. The loop ends and
                        // the channel is reported broken below.
                        Logger.error(TAG, "channel disconnected!!! byteRead=" + byteRead);
                        mFinalized = true;
                        break;
                    }
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    ((Buffer) readBuffer).clear();
                    ((Buffer) sendBuffer).clear();
                    // Clears the interrupt flag so the next get() or sleep() is not interrupted
                    // straight away.
                    Thread.interrupted();
                    e.printStackTrace();
                } catch (Exception e) {
                    ((Buffer) readBuffer).clear();
                    ((Buffer) sendBuffer).clear();
                    e.printStackTrace();
                }
            }
            // Only a failed read or a closed peer sets this here. The handler is told the channel
            // is broken, so it is never picked for missed-chunk requests.
            if (mFinalized) {
                release();
                DownloadQueue.DownloadMessage msg = new DownloadQueue.DownloadMessage();
                msg.mMsgType = DownloadQueue.TYPE_CHANNEL_BROKEN;
                msg.mArgv = new Object[]{mChannelIdx};
                mDownReadyQ.enQ(msg);
                return;
            } else {
                // From now on the handler may route missed-chunk requests through this channel
                // index.
                DownloadQueue.DownloadMessage msg = new DownloadQueue.DownloadMessage();
                msg.mMsgType = DownloadQueue.TYPE_CHANNEL_READY;
                msg.mArgv = new Object[]{mChannelIdx};
                mDownReadyQ.enQ(msg);
            }

            while (!mFinalized) {
                try {
                    int byteRead = 0;
                    try {
                        // An interrupt while blocked here lands in this catch too and is treated
                        // as a broken channel.
                        byteRead = mChannel.read(readBuffer).get();
                    } catch (Exception e) {
                        mFinalized = true;
                        DownloadQueue.DownloadMessage msg = new DownloadQueue.DownloadMessage();
                        msg.mMsgType = DownloadQueue.TYPE_CHANNEL_BROKEN;
                        msg.mArgv = new Object[]{mChannelIdx};
                        mDownReadyQ.enQ(msg);
                        break;
                    }
                    if (byteRead > 0) {
                        handleDownloadResponses(readBuffer, byteRead);
                    } else if (byteRead == 0) {
                        // continue
                    } else {
                        Logger.error(TAG, "channel disconnected!!! byteRead=" + byteRead);
                        DownloadQueue.DownloadMessage msg = new DownloadQueue.DownloadMessage();
                        msg.mMsgType = DownloadQueue.TYPE_CHANNEL_BROKEN;
                        msg.mArgv = new Object[]{mChannelIdx};
                        mDownReadyQ.enQ(msg);
                        break;
                    }

                    // wait for next task
                    Thread.sleep(200);

                } catch (InterruptedException e) {
                    ((Buffer) readBuffer).clear();
                    Thread.interrupted();
                    e.printStackTrace();
                } catch (Exception e) {
                    ((Buffer) readBuffer).clear();
                    e.printStackTrace();
                }
            }
        }
        release();
        Logger.debug(TAG, "run end");
    }

    /**
     * Handles each whole response in readBuffer, which responses can share or split, and keeps an
     * unfinished one at its start for the next read.
     */
    private void handleDownloadResponses(ByteBuffer readBuffer, int byteRead) {
        ((Buffer) readBuffer).flip();
        try {
            while (readBuffer.hasRemaining()) {
                ((Buffer) readBuffer).mark();
                handleDownloadRes(readBuffer, byteRead);
            }
        } catch (BufferUnderflowException e) {
            ((Buffer) readBuffer).reset();
        }
        readBuffer.compact();
    }

    /**
     * input must already be flipped. A response that is not all there yet throws
     * BufferUnderflowException. Responses with a sub-protocol other than 1 and unknown
     * transfer types are dropped.
     */
    private void handleDownloadRes(ByteBuffer input, int byteRead) {
        // Read only to advance past the field.
        int mainProtocol = input.getInt();
        int subProtocol = input.getInt();
        if (subProtocol == 1) {
            int fileNameSize = input.getInt();
            // Both sizes are checked against the buffer before allocating, so a negative or
            // oversized length is logged instead of throwing.
            if (fileNameSize < 0 || fileNameSize > input.capacity()) {
                Logger.error(TAG, "invalid file name size:" + fileNameSize);
                return;
            }
            byte nameBuffer[] = new byte[fileNameSize];
            input.get(nameBuffer);
            int chunkTransferType = input.getInt();
            // 1: sequential download, 2: re-download of a missed chunk
            if (chunkTransferType == 1) {
                int sequence = input.getInt();
                int dataSize = input.getInt();
                Logger.test("DownloadClient", "byteRead:"+byteRead+" dataLen:"+dataSize);
                // This is only logged. The rest of the data comes with the next reads.
                if (dataSize > byteRead) {
                    Log.e("DownloadClient", "socket read imcomplete data");
                }
                if (dataSize < 0 || dataSize > input.capacity()) {
                    Logger.error(TAG, "invalid data size:" + dataSize);
                    return;
                }
                // The bytes are copied out because readBuffer is cleared and reused as soon as
                // this returns.
                byte[] data = new byte[dataSize];
                input.get(data);
                DownloadQueue.DownloadMessage msg = new DownloadQueue.DownloadMessage();
                msg.mMsgType = DownloadQueue.TYPE_SEQUENCE_ING;
                msg.mArgv = new Object[]{sequence, data};
                mDownReadyQ.enQ(msg);
            } else if (chunkTransferType == 2) {
                int sequence = input.getInt();
                int dataSize = input.getInt();
                Logger.test("DownloadClient", "byteRead:"+byteRead+" dataLen:"+dataSize);
                if (dataSize > byteRead) {
                    Logger.error("DownloadClient", "socket read imcomplete data");
                }
                if (dataSize < 0 || dataSize > input.capacity()) {
                    Logger.error(TAG, "invalid data size:" + dataSize);
                    return;
                }
                byte[] data = new byte[dataSize];
                input.get(data);
                DownloadQueue.DownloadMessage msg = new DownloadQueue.DownloadMessage();
                msg.mMsgType = DownloadQueue.TYPE_MISSED_ING;
                msg.mArgv = new Object[]{sequence, data};
                mDownReadyQ.enQ(msg);
            }
        } else {
            Logger.error(TAG, "download file chunk fail");
        }
    }

    private void release() {
        shutdownChannel();
    }

    private void shutdownChannel() {
        if (mChannel != null) {
            try {
                // close() is only called on API level 26 (O) and above. On older levels the
                // reference is just dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Nulling even when close fails makes downloadChunk a no-op from now on.
                mChannel = null;
            }
        }
        mIsSetup = false;
    }

    public void clearStorageTransferListener() {
        mStorageTransferListener = null;
    }

    public void setStorageTransferListener(StorageTransferListener listener) {
        mStorageTransferListener = listener;
    }
}
