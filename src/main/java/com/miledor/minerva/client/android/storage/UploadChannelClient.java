package com.miledor.minerva.client.android.storage;

import com.miledor.minerva.client.android.Result;
import com.miledor.minerva.client.android.StorageTransferListener;
import com.miledor.minerva.client.android.storage.UploadQueue.UploadMessage;
import com.miledor.minerva.client.android.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * This class is an object for an upload socket channel.
 *
 */
class UploadChannelClient extends Thread {
    private static final String TAG = "ChannelClient";
    private static final int INPUT_BUFFER_SIZE = 1024 * 10;
    private static Charset charset = Charset.forName("UTF-8");
    
    private AsynchronousChannelGroup mChannelGroup;
    private AsynchronousSocketChannel mChannel;
    private String mChannelUrl;
    private String mSvcId;
    private String mRegId;
    private String mStorageFilePath;
    private ByteBuffer mInputBuffer;
    private boolean mFinalized;
    private long mFileSize;
    private int mChunkSize;
    private Path mFilePath;
    private StorageTransferListener mStorageTransferListener;
    private boolean mIsSetup;
    
    // attributes for uploading
    private ArrayList<Integer> mSeqs;
    private int mUploadType;
    private int mChannelIdx;
    private int mChannelSize;
    private int mAllChunkCount;
    private byte[][] mAllChunks;
    
    private UploadQueue mUpReadyQ;
    
    UploadChannelClient(AsynchronousChannelGroup channelGroup, String url, String svcId, String regId, 
            String storageFilePath, Path filePath, long fileSize, int chunkSize,
            int channelIdx, int uploadType, int channelSize, int allChunkCount, 
            UploadQueue upReadyQ, ArrayList<Integer> seqs, byte[][] allChunks) {
        super(TAG);
        this.mChannelGroup = channelGroup;
        this.mChannelUrl = url;
        this.mSvcId = svcId;
        this.mRegId = regId;
        this.mStorageFilePath = storageFilePath;
        this.mFilePath = filePath;
        this.mFileSize = fileSize;
        this.mChunkSize = chunkSize;
        this.mChannelIdx = channelIdx;

        this.mUploadType = uploadType;
        this.mChannelSize = channelSize;
        this.mAllChunkCount = allChunkCount;
        this.mUpReadyQ = upReadyQ;
        this.mSeqs = seqs;
        this.mAllChunks = allChunks;
    }

    boolean isConnected() {
        return (this.isAlive() && mIsSetup);
    }

    /**
     * Close channel after reading loop in a run() is stopped.
     */
    void closeChannel() {
        // The flag is set before the interrupt so that an interrupt landing in the tail loop's
        // sleep still ends that loop when it next checks mFinalized.
        mFinalized = true;
        this.interrupt();
    }
    
    void resetChannel() {
        // Only interrupts. An interrupt during a response read ends either loop as a broken
        // channel. During a write or sleep it only moves on to the next seq or read.
        this.interrupt();
    }
    
    /**
     * Upload chunk file as a part of whole file.
     * @param buffer ByteBuffer containing the chunk packet to write
     */
    void uploadChunk(ByteBuffer buffer) {
        // Runs on the handler thread. get() blocks until the write finishes, so the caller can
        // clear and refill the buffer as soon as this returns. With no socket, the packet is
        // dropped without notice. The field is read once, as run() may null it meanwhile.
        AsynchronousSocketChannel channel = mChannel;
        if (channel != null) {
            try {
                channel.write(buffer).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void run(){
        Logger.debug(TAG, "run enter");
        // mChannelUrl is host:port and is split at the first colon.
        int colonIndex = mChannelUrl.indexOf(":");
        String ip = mChannelUrl.substring(0, colonIndex);
        int port = Integer.parseInt(mChannelUrl.substring(colonIndex + 1));
        InetSocketAddress isa = new InetSocketAddress(ip, port);
        mInputBuffer = ByteBuffer.allocate(INPUT_BUFFER_SIZE);
        
        try {
            mIsSetup = false;
            if (mChannel == null) {
                mChannel = AsynchronousSocketChannel.open(mChannelGroup);
            }
            mChannel.connect(isa).get();
            mIsSetup = true;
        } catch (Exception e) {
            e.printStackTrace();
            release();
            return;
        }
        
        if (mChannel != null) {
            int byteRead = 0;
            
            int size = mSeqs.size();
            byte[] svcIdArr = mSvcId.getBytes(charset);
            int svcIdLen = svcIdArr.length;
            byte[] regIdArr = mRegId.getBytes(charset);
            int regIdLen = regIdArr.length;
            byte[] storageFilePathArr = mStorageFilePath.getBytes(charset);
            int storageFilePathLen = storageFilePathArr.length;
            int uploadType = mUploadType;
            int channelSize = mChannelSize;
            int allChunkCount = mAllChunkCount;
            
            // The header is 11 ints (44 bytes) plus the UTF-8 service id, reg id and storage path,
            // then the chunk. Each chunk must be no longer than mChunkSize, or put throws.
            ByteBuffer buffer = ByteBuffer.allocate(mChunkSize + 44 + svcIdLen + regIdLen + storageFilePathLen);
            
            for (int i = 0; i < size; i++) {
                try {
                    int seq = mSeqs.get(i);
                    
                    buffer.putInt(902);
                    buffer.putInt(svcIdLen);
                    buffer.put(svcIdArr);
                    buffer.putInt(regIdLen);
                    buffer.put(regIdArr);
                    buffer.putInt(storageFilePathLen);
                    buffer.put(storageFilePathArr);
                    buffer.putInt(uploadType);
                    // Every frame carries exactly one chunk, identified by seq out of
                    // allChunkCount.
                    buffer.putInt(1); // chunkCount
                    buffer.putInt(channelSize);
                    buffer.putInt(mChannelIdx);
                    buffer.putInt(allChunkCount);
                    buffer.putInt(seq);
                    buffer.putInt(mAllChunks[seq].length);
                    buffer.put(mAllChunks[seq]);
                    
                    // flip limits the write to the bytes just put. clear below resets the buffer
                    // for the next seq.
                    buffer.flip();
                    
                    mChannel.write(buffer).get();
                    buffer.clear();
                    
                    // Exactly one response read follows each frame. A failed read, including an
                    // interrupted one, marks the channel finalized, and it is reported below as
                    // broken.
                    try {
                        byteRead = mChannel.read(mInputBuffer).get();
                    } catch(Exception e) {
                        mFinalized = true;
                        break;
                    }
    
                    if (byteRead > 0) {
                        handleUploadResponses();
                    } else if(byteRead == 0) {
                        // nothing to handle
                    } else {
                        Logger.error(TAG, "channel disconnected!!! byteRead=" + byteRead);
                        mFinalized = true;
                        break;
                    }
                    
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Clearing the interrupt flag keeps the next get() or sleep from failing at
                    // once. The loop carries on with the next seq.
                    Thread.interrupted();
                    mInputBuffer.clear();
                    buffer.clear();
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    mInputBuffer.clear();
                    buffer.clear();
                }
            }
            
            // This loop never checks mFinalized, so a closeChannel during it takes effect only
            // here. A failed read or a closed peer also ends up here.
            if (mFinalized) {
                this.release();
                UploadMessage message = new UploadMessage();
                message.mMsgType = UploadQueue.TYPE_CHANNEL_BROKEN;
                message.mArgv = new Object[]{ mChannelIdx };
                mUpReadyQ.enQ(message);
                return;
            }

            // The channel now takes resends, and the tail loop reads their responses.
            UploadMessage message = new UploadMessage();
            message.mMsgType = UploadQueue.TYPE_CHANNEL_READY;
            message.mArgv = new Object[]{ mChannelIdx };
            mUpReadyQ.enQ(message);
            while (!mFinalized) {
                try {
                    try {
                        byteRead = mChannel.read(mInputBuffer).get();
                    } catch(Exception e) {
                        mFinalized = true;
                        message = new UploadMessage();
                        message.mMsgType = UploadQueue.TYPE_CHANNEL_BROKEN;
                        message.mArgv = new Object[]{ mChannelIdx };
                        mUpReadyQ.enQ(message);
                        break;
                    }
    
                    if (byteRead > 0) {
                        handleUploadResponses();
                    } else if(byteRead == 0) {
                        // nothing to handle
                    } else {
                        Logger.error(TAG, "channel disconnected!!! byteRead=" + byteRead);
                        message = new UploadMessage();
                        message.mMsgType = UploadQueue.TYPE_CHANNEL_BROKEN;
                        message.mArgv = new Object[]{ mChannelIdx };
                        mUpReadyQ.enQ(message);
                        break;
                    }
                    
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.interrupted();
                    mInputBuffer.clear();
                    e.printStackTrace();
                } catch (Exception e) {
                    mInputBuffer.clear();
                    e.printStackTrace();
                }
            }
        }
        
        release();
        Logger.debug(TAG, "run end");
    }
    
    /**
     * Handles each whole response in mInputBuffer, which responses can share or split, and keeps
     * an unfinished one for the next read.
     */
    private void handleUploadResponses() {
        mInputBuffer.flip();
        try {
            while (mInputBuffer.hasRemaining()) {
                mInputBuffer.mark();
                handleUploadRes(mInputBuffer);
            }
        } catch (BufferUnderflowException e) {
            mInputBuffer.reset();
        }
        mInputBuffer.compact();
    }

    /**
     * Handles file upload response.
     * @param buffer ByteBuffer containing the response from the server
     */
    private void handleUploadRes(ByteBuffer buffer) {
        // Response layout is int version, then int type. Type 1 continues with a length-prefixed
        // service id and an int fileType. A read past the received bytes throws
        // BufferUnderflowException, which handleUploadResponses() catches.
        int version = buffer.getInt();
        int type = buffer.getInt();
        if (type == 1) {
            int length = buffer.getInt();
            // The length is bounded by the buffer before allocating, so a bad prefix cannot request
            // a huge array. One longer than the bytes received throws below until the rest comes.
            if (length < 0 || length > buffer.capacity()) {
                Logger.error(TAG, "invalid service id length=" + length);
                return;
            }
            byte[] serviceIdData = new byte[length];
            buffer.get(serviceIdData);
            String svcId = new String(serviceIdData, charset);

            int fileType = buffer.getInt();
            if (fileType == 2) {
                UploadMessage message = new UploadMessage();
                message.mMsgType = UploadQueue.TYPE_COMPLETED;
                mUpReadyQ.enQ(message);
                
                return;
            } else if (fileType == 3) {
                Logger.debug(TAG, "missed");
                Object[] argv = new Object[1];
                int missedLen = buffer.getInt();
                // Dividing capacity, instead of multiplying missedLen, keeps missedLen * 4 from
                // overflowing. With a 40-byte buffer, at most 10 seqs pass.
                if (missedLen < 0 || missedLen > buffer.capacity() / 4) {
                    Logger.error(TAG, "invalid missed length=" + missedLen);
                    return;
                }
                byte[] missedBytes = new byte[missedLen * 4];
                buffer.get(missedBytes);
                IntBuffer missedIntBuffer = ByteBuffer.wrap(missedBytes).asIntBuffer();
                int[] missedSeqs = new int[missedLen];
                argv[0] = missedSeqs;
                missedIntBuffer.get(missedSeqs);
                
                UploadMessage message = new UploadMessage();
                message.mMsgType = UploadQueue.TYPE_MISSED;
                message.mArgv = argv;
                mUpReadyQ.enQ(message);
                
                return;
            } else if (fileType != 1 && fileType != 4) {
                return;
            }

            int seq = buffer.getInt();
            int chunkRemain = buffer.getInt();
            int progress = buffer.getInt();
            if (mStorageTransferListener != null) {
                // Every acknowledged chunk counts at full size. With 10 chunks, 3 remaining and
                // 1024-byte chunks, this gives 7168, so a short last chunk can push the value
                // above mFileSize.
                long bytesUploaded = (long) (mAllChunkCount - chunkRemain) 
                        * mChunkSize;
                mStorageTransferListener.onUploadProgress(mFilePath, progress,
                        bytesUploaded, mFileSize);
            }
        } else if (type == Result.RESULT_UPLOAD_FAIL) {
            Logger.debug(TAG, "upload fail");
            UploadMessage message = new UploadMessage();
            message.mMsgType = UploadQueue.TYPE_FAIL;
            mUpReadyQ.enQ(message);
        } else if (type == Result.RESULT_UPLOAD_CHUNK_FAIL) {
            Logger.debug(TAG, "upload chunk fail");
        } else {
            Logger.error(TAG, "file upload upnormal case!");
        }
    }

    private void release() {
        if (mInputBuffer != null) {
            mInputBuffer.clear();
            mInputBuffer = null;
        }
        shutdownChannel();
    }
    
    private void shutdownChannel() {
        if (mChannel != null) {
            try {
                mChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // mChannel is nulled even if close throws, so later uploadChunk calls drop their
                // packets.
                mChannel = null;
            }
        }
        mIsSetup = false;
    }
    
    /**
     * Clears storage transfer listener.
     */
    public void clearStorageTransferListener() {
        mStorageTransferListener = null;
    }
    
    /**
     * Setter for storage transfer listener.
     * @param stl StorageTransferListener
     */
    public void setStorageTransferListener(StorageTransferListener stl) {
        mStorageTransferListener = stl;
    }
}
