/*
 * Runs one thread that drains an UploadQueue and reacts to the messages the channel clients post.
 * It tracks which channel indexes are ready, resends the chunks the server reports missed across
 * the ready channels in turn, reports progress, and ends the upload on completion or failure. The
 * two hashtables hold the state that handleMsg keeps. release() makes deQ return null, so run()
 * stops after it. After COMPLETED or FAIL, release() runs inside handleMsg and again when run()
 * sees that null.
 */
package com.miledor.minerva.client.android.storage;

import com.miledor.minerva.client.android.Result;
import com.miledor.minerva.client.android.StorageTransferListener;
import com.miledor.minerva.client.android.data.FileItem;
import com.miledor.minerva.client.android.data.MinervaDataManager;
import com.miledor.minerva.client.android.storage.UploadQueue.UploadMessage;
import com.miledor.minerva.client.android.util.Logger;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class handles upload channel event.
 */
public class UploadHandler extends Thread {
    private static final String TAG = "UploadHandler";
    private static Charset utf8Charset = Charset.forName("UTF-8");
    private UploadQueue mMsgQueue = new UploadQueue();
    private AsynchronousChannelGroup mChannelGroup;
    private StorageTransferListener mStorageTransferListener;
    private UploadChannelClient[] mUploadChannels;
    private FileItem mFile;
    
    /**
     * Used as a set of ready channel indexes, where key and value are equal. CHANNEL_READY adds an
     * index and CHANNEL_BROKEN removes it.
     */
    private Hashtable<Integer, Integer> mReadyChHash;
    /**
     * Starts with every seq from 0 to mTotalSequence - 1. PROGRESS removes the key carried in
     * argv[0], and the table's size then gives the remaining count.
     */
    private Hashtable<Integer, Integer> mRemainChunkHash;
    
    /**
     * Indexed by seq and read only when resending missed chunks. Entries may be null, which the
     * MISSED case checks.
     */
    byte[][] mAllChunk;
    
    public UploadHandler(FileItem f, byte[][] allChunk, UploadChannelClient[] uploadChannels, 
            AsynchronousChannelGroup channelGroup, StorageTransferListener stl) {
        super("DownloadHandler");
        this.mChannelGroup = channelGroup;
        mUploadChannels = uploadChannels;
        mStorageTransferListener = stl;
        mFile = f;
        mAllChunk = allChunk;

        mReadyChHash = new Hashtable<Integer, Integer>();
        mRemainChunkHash = new Hashtable<Integer, Integer>();
        
        // With a total of zero or less, the table stays empty.
        int size = f.mTotalSequence;
        for (int i = 0; i < size; i++) {
            mRemainChunkHash.put(i, i);
        }
    }
    
    @Override
    public void run() {
        Logger.debug(TAG, "run enter");
        while (true){
            // Blocks until a message arrives. It returns null only after notifyDestroy.
            UploadMessage e = mMsgQueue.deQ();
            if(null == e) {
                release();
                return;
            }
            handleMsg(e);
        }
    }
    
    void handleMsg(UploadMessage msg) {
        Logger.debug(TAG, "handleMsg enter");
        int msgType = msg.mMsgType;
        Object[] argv = msg.mArgv;
        
        switch (msgType) {
        case UploadQueue.TYPE_CHANNEL_READY:
            // argv[0] holds the boxed channel index that the channel client put there.
            int channelIdx = (Integer)argv[0];
            mReadyChHash.put(channelIdx, channelIdx);
            break;
        case UploadQueue.TYPE_CHANNEL_BROKEN:
            channelIdx = (Integer)argv[0];
            mReadyChHash.remove(channelIdx);
            
            break;
        case UploadQueue.TYPE_COMPLETED:
            if (mStorageTransferListener != null) {
                // The listener gets RESULT_OK, and release() then stops the queue, so any later
                // messages are never handled.
                Path path = mFile.mLocalDir.resolve(mFile.mFileName);
                mStorageTransferListener.onUploadResult(path, Result.RESULT_OK, Result.getResultMessage(Result.RESULT_OK));
            }
            release();
            
            break;
        case UploadQueue.TYPE_MISSED:
            int[] seqs = (int[])argv[0];
            
            // The ready channels are read once per MISSED message. With none ready, the message is
            // dropped, since this list's size is the modulus below.
            ArrayList<Integer> readyChArr = new ArrayList<Integer>(mReadyChHash.values());
            if (readyChArr.isEmpty())
                break;
            
            MinervaDataManager mdm = MinervaDataManager.getInstance();
            String svcId = mdm.getServiceId();
            String regId = mdm.getDeviceRegId();
            byte[] svcIdArr = svcId.getBytes(utf8Charset);
            int svcIdLen = svcIdArr.length;
            byte[] regIdArr = regId.getBytes(utf8Charset);
            int regIdLen = regIdArr.length;
            byte[] storageFilePathArr = mFile.mStorageFilePath.getBytes(utf8Charset);
            int storageFilePathLen = storageFilePathArr.length;
            
            // These header fields match the client's first-pass packet, except that uploadType is
            // fixed at 2 and the channel index is chosen for each seq.
            int uploadType = 2;
            int chunkCount = 1;
            int channelSize = mUploadChannels.length;
            int channelIdxToUse = 0;
            int allChunkCount = mFile.mTotalSequence;
            int seq = 0;
            
            Logger.debug(TAG, "missed size:" + seqs.length);
            // The buffer is sized like the client's: 44 bytes for 11 ints, plus the three UTF-8
            // strings and one chunk of at most mChunkSize bytes.
            ByteBuffer buffer = ByteBuffer.allocate(mFile.mChunkSize + 44 + svcIdLen + regIdLen + storageFilePathLen);
            for (int i = 0; i < seqs.length; i++) {
                // Round robin over the ready list. With ready channels [0, 2] and seqs {5, 7, 9},
                // seq 5 goes on channel 0, seq 7 on channel 2 and seq 9 on channel 0.
                channelIdxToUse = readyChArr.get(i % readyChArr.size());
                seq = seqs[i];
                // A skipped seq still uses up its turn in the rotation, because i advances anyway.
                if (seq < 0 || seq >= mAllChunk.length || mAllChunk[seq] == null) {
                    Logger.error(TAG, "invalid missed seq:" + seq);
                    continue;
                }
                                    
                buffer.putInt(902);
                buffer.putInt(svcIdLen);
                buffer.put(svcIdArr);
                buffer.putInt(regIdLen);
                buffer.put(regIdArr);
                buffer.putInt(storageFilePathLen);
                buffer.put(storageFilePathArr);
                buffer.putInt(uploadType);
                buffer.putInt(chunkCount);
                buffer.putInt(channelSize);
                buffer.putInt(channelIdxToUse);
                buffer.putInt(allChunkCount);
                buffer.putInt(seq);
                buffer.putInt(mAllChunk[seq].length);
                buffer.put(mAllChunk[seq]);

                buffer.flip();

                // uploadChunk blocks until the write finishes, so the buffer can be cleared and
                // refilled right after. A channel with no socket drops the packet.
                mUploadChannels[channelIdxToUse].uploadChunk(buffer);
                buffer.clear();
                
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            
            break;
        case UploadQueue.TYPE_PROGRESS:
            channelIdx = (Integer)argv[0];
            mRemainChunkHash.remove(channelIdx);
            if (mStorageTransferListener != null) {
                int remain = mRemainChunkHash.size();
                // Integer division truncates the percentage. With a total of 8 and 2 remaining,
                // progress is 6*100/8 = 75 and bytesUploaded is 6 * mChunkSize.
                int progress = (mFile.mTotalSequence - remain)*100/mFile.mTotalSequence;
                long bytesUploaded = (long) (mFile.mTotalSequence - remain) 
                        * mFile.mChunkSize;
                Path path = mFile.mLocalDir.resolve(mFile.mFileName);
                mStorageTransferListener.onUploadProgress(path, progress,
                        bytesUploaded, mFile.mFileSize);
            }
            
            break;
        case UploadQueue.TYPE_FAIL:
            if (mStorageTransferListener != null) {
                Path path = mFile.mLocalDir.resolve(mFile.mFileName);
                mStorageTransferListener.onUploadResult(path, 
                        Result.RESULT_UNKNOWN_ERROR, Result.getResultMessage(Result.RESULT_UNKNOWN_ERROR));
            }
            release();
            
            break;
        default:
            break;
        }
    }
    
    /**
     * notifyDestroy comes first so that deQ wakes and returns null. closeChannel then marks each
     * client finalized and interrupts its thread.
     */
    public void release() {
        mMsgQueue.notifyDestroy();
        if (mUploadChannels != null) {
            int size = mUploadChannels.length;
            for (int i = 0; i < size; i++) {
                UploadChannelClient ch = mUploadChannels[i];
                if (ch != null) {
                    ch.closeChannel();
                }
            }
        }

        // The shared group accepts no new channels after this and terminates once its open
        // channels are closed.
        mChannelGroup.shutdown();
    }
    
    public UploadQueue getMessageQueue() {
        return mMsgQueue;
    }
}
