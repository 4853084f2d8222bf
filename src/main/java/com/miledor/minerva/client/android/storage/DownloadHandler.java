/*
 * Drives one file download. Chunk and channel messages from DownloadChannelClient threads arrive
 * on a DownloadQueue, and run() takes them one at a time, writing each chunk asynchronously at its
 * sequence times the chunk size in the local file. mRemainChunkHash holds the sequences not yet
 * written; the write completion handler removes each one, reports progress and posts
 * TYPE_COMPLETE_DETECT once the set is empty. A timer calls checkDownload every 2 seconds, which
 * asks for still-missing chunks after more than 3 idle seconds and declares failure after more
 * than 9. Completion or failure is reported through the listener and ends in release(), which
 * stops the queue, the timer, the file, the channels and the channel group.
 */
package com.miledor.minerva.client.android.storage;

import com.miledor.minerva.client.android.Result;
import com.miledor.minerva.client.android.StorageTransferListener;
import com.miledor.minerva.client.android.data.FileItem;
import com.miledor.minerva.client.android.data.MinervaDataManager;
import com.miledor.minerva.client.android.util.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadHandler extends Thread {
    private DownloadQueue mMsgQueue;
    private FileItem mFile;
    private Path mFilePath;
    private DownloadChannelClient[] mDownloadChannels;
    /**
     * Each map stores its key as its own value. The key set of mRemainChunkHash is the list of
     * sequences still missing and its size is the count left; mReadyChHash holds indexes of
     * channels that reported TYPE_CHANNEL_READY. Hashtable is synchronized, which matters because
     * the write completion handler and the checker timer use mRemainChunkHash off this thread.
     */
    private Hashtable<Integer, Integer> mRemainChunkHash, mReadyChHash;
    private DownloadChecker mDownloadChecker;
    private Timer mCheckerTimer;
    private StorageTransferListener mStorageTransferListener;
    private AsynchronousFileChannel mFileChannel;
    private FileChunkWriteCompletionHandler mFileWriteComHandler;
    private AsynchronousChannelGroup mChannelGroup;
    private static final String TAG = "DownloadHandler";
    private static Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Runs on the Timer's thread; checkDownload only posts messages, so the real work still
     * happens on run()'s thread.
     */
    class DownloadChecker extends TimerTask {
        @Override
        public void run() {
            checkDownload();
        }
    }

    /**
     * Runs on an AsynchronousFileChannel pool thread when a chunk write ends; param[0] is the
     * chunk's sequence as passed by handleMsg.
     */
    class FileChunkWriteCompletionHandler implements CompletionHandler<Integer, Object[]> {
        @Override
        public void completed(Integer result, Object[] param) {
            // The one chunk of an empty file writes 0 bytes and is done all the same.
            if (result > 0 || mFile.mFileSize == 0) {
                int sequence = (Integer) param[0];
                mRemainChunkHash.remove(sequence);
                int remainChunk = mRemainChunkHash.size();
                Logger.test("downloadFile", remainChunk + " chunk remained!!");
                if (remainChunk == 0) {
                    DownloadQueue.DownloadMessage msg = new DownloadQueue.DownloadMessage();
                    msg.mMsgType = DownloadQueue.TYPE_COMPLETE_DETECT;
                    msg.mArgv = new Object[]{sequence};
                    mMsgQueue.enQ(msg);
                } else if (mStorageTransferListener != null) {
                    // E.g. 10 chunks with 3 left gives (10 - 3) * 100 / 10 = 70 percent and 7 *
                    // chunkSize bytes; the long cast keeps the byte count from overflowing int on
                    // large files.
                    int progressRatio = (mFile.mTotalSequence - remainChunk) * 100 / mFile.mTotalSequence;
                    Path wholeFileName = mFile.mLocalDir.resolve(mFile.mFileName);
                    mStorageTransferListener.onDownloadProgress(wholeFileName, progressRatio,
                            (long) (mFile.mTotalSequence - remainChunk) * mFile.mChunkSize, mFile.mFileSize);
                }
            } else if(result == 0) {
                Logger.debug("DownloadHandler", "o byte done!! what can i do?");
            }
        }

        @Override
        public void failed(Throwable exc, Object[] param) {
            // A failed write leaves its sequence in mRemainChunkHash, so the checker requests that
            // chunk again once the transfer goes idle.
            Logger.error("DownloadHandler", "failed");
        }
    }

    /**
     * Starts the checker timer, marks every sequence from 0 to mTotalSequence - 1 as remaining,
     * and opens the local file for writing; messages queued here wait until run() starts taking
     * them.
     */
    public DownloadHandler(FileItem file, DownloadChannelClient[] downloadChannels, AsynchronousChannelGroup channelGrp, StorageTransferListener listener) {
        super(TAG);
        mMsgQueue = new DownloadQueue();
        mChannelGroup = channelGrp;
        // setup checker
        if (mDownloadChecker != null) {
            mDownloadChecker.cancel();
        }
        // The first check runs after 2 seconds, then every 2 seconds, on the timer's own thread,
        // which release() ends.
        mDownloadChecker = new DownloadChecker();
        mCheckerTimer = new Timer("mDownloadChecker");
        mCheckerTimer.schedule(mDownloadChecker, 2000, 2000);

        mDownloadChannels = downloadChannels;
        mStorageTransferListener = listener;
        mFile = file;
        mReadyChHash = new Hashtable<Integer, Integer>();
        mRemainChunkHash = new Hashtable<Integer, Integer>();
        int totalSequence = file.mTotalSequence;
        for (int i = 0; i < totalSequence; ++i) {
            mRemainChunkHash.put(i, i);
        }
        mFilePath = mFile.mLocalDir.resolve(file.mFileName);
        try {
            if (!Files.exists(mFile.mLocalDir)) {
                // createDirectory makes only the last path element, so a missing parent throws and
                // lands in the error branch below.
                mFile.mLocalDir = Files.createDirectory(mFile.mLocalDir);
            }
            if (!Files.exists(mFilePath)) {
                Files.createFile(mFilePath);
            }
            // TRUNCATE_EXISTING drops earlier content, so the file is rebuilt only from the chunks
            // written at their positions.
            mFileChannel = AsynchronousFileChannel.open(mFilePath, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            mFileWriteComHandler = new FileChunkWriteCompletionHandler();
        } catch (IOException ie) {
            ie.printStackTrace();
            Logger.error("DownloadHandler", "DownloadHandler constructor error1");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("DownloadHandler", "DownloadHandler constructor error2");
        }
        // Without a file to write to, the download fails at once.
        if (mFileChannel == null) {
            DownloadQueue.DownloadMessage msg = new DownloadQueue.DownloadMessage();
            msg.mMsgType = DownloadQueue.TYPE_FAIL_DETECT;
            mMsgQueue.enQ(msg);
        }
    }

    /**
     * Handles messages in arrival order until deQ returns null, which only happens after
     * notifyDestroy.
     */
    @Override
    public void run() {
        Logger.debug(TAG, "run enter");
        DownloadQueue.DownloadMessage msg;
        while(true) {
            msg = mMsgQueue.deQ();
            if (msg != null) {
                handleMsg(msg);
            } else {
                break;
            }
        }
        release();
    }

    void handleMsg(DownloadQueue.DownloadMessage msg) {
        Logger.debug(TAG, "handleMsg enter");
        int msgType = msg.mMsgType;
        Object[] argv = msg.mArgv;
        switch(msgType) {
            case DownloadQueue.TYPE_CHANNEL_READY: {
                int channelIdx = (Integer) argv[0];
                mReadyChHash.put(channelIdx, channelIdx);
                break;
            }
            case DownloadQueue.TYPE_CHANNEL_BROKEN: {
                int channelIdx = (Integer) argv[0];
                mReadyChHash.remove(channelIdx);
                break;
            }
            // Sequential and re-downloaded chunks are handled alike. mLastOpTime feeds
            // checkDownload's idle timer, and a sequence no longer in mRemainChunkHash is already
            // written and is dropped.
            case DownloadQueue.TYPE_SEQUENCE_ING:
            case DownloadQueue.TYPE_MISSED_ING: {
                mFile.mLastOpTime = System.currentTimeMillis();
                int sequence = (Integer) argv[0];
                byte[] data = (byte[]) argv[1];
                Logger.test("downloadhandler", "download:" + sequence);
                if (!mRemainChunkHash.containsKey(sequence)) {
                    Logger.error("downloadhandler", "duplicate download:" + sequence);
                } else {
                    // E.g. chunk size 65536 and sequence 3 write at byte 196608; the long cast
                    // keeps the product from overflowing int.
                    long writePos = (long) mFile.mChunkSize * sequence;
                    Object[] param = {sequence};
                    // The write is asynchronous: this thread goes on at once, and
                    // mFileWriteComHandler updates the remaining set when it finishes.
                    mFileChannel.write(ByteBuffer.wrap(data), writePos, param, mFileWriteComHandler);
                }
                break;
            }
            // Posted by checkDownload with the sequences still remaining at that tick.
            case DownloadQueue.TYPE_MISS_DETECT: {
                ArrayList<Integer> missedSequence = (ArrayList<Integer>)argv[0];
                sendMissedDownloadChunk(missedSequence);
                break;
            }
            case DownloadQueue.TYPE_COMPLETE_DETECT: {
                if (mStorageTransferListener != null) {
                    mStorageTransferListener.onDownloadResult(mFilePath, Result.RESULT_OK, Result.getResultMessage(Result.RESULT_OK));
                }
                release();
                break;
            }
            case DownloadQueue.TYPE_FAIL_DETECT: {
                if (mStorageTransferListener != null) {
                    mStorageTransferListener.onDownloadResult(mFilePath, Result.RESULT_DOWNLOAD_FAIL, Result.getResultMessage(Result.RESULT_DOWNLOAD_FAIL));
                }
                release();
                break;
            }
            default:
                break;
        }
    }

    /**
     * notifyDestroy comes first so deQ returns null and run() leaves its loop; messages still
     * queued are not handled. Each step tolerates a repeat call, as the null check, closing an
     * already closed channel and shutting down a group twice have no further effect.
     */
    public void release() {
        mMsgQueue.notifyDestroy();
        if (mDownloadChecker != null) {
            mDownloadChecker.cancel();
            mDownloadChecker = null;
            mCheckerTimer.cancel();
        }
        if (mFileChannel != null) {
            try {
                mFileChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // closeChannel marks each client finalized and interrupts its thread, so its read loop
        // ends.
        if (mDownloadChannels != null) {
            int size = mDownloadChannels.length;
            for (int i=0; i<size; ++i) {
                if (mDownloadChannels[i] != null) {
                    mDownloadChannels[i].closeChannel();
                }
            }
        }
        // The group's threads end once all its channels are closed.
        mChannelGroup.shutdown();
    }

    /**
     * Builds one type-2 request per missed sequence and writes it on a ready channel's socket, so
     * the re-sent chunk comes back to that channel's reader as TYPE_MISSED_ING. It runs on this
     * handler's thread and blocks on each write, plus 10 ms between requests.
     */
    private void sendMissedDownloadChunk(ArrayList<Integer> missedSequence) {
        Logger.debug(TAG, "uploadFileChunk enter");
        int size = missedSequence.size();
        // A snapshot, so channels reported broken or ready while sending do not change this
        // round's choice.
        ArrayList<Integer> readyChannels = new ArrayList(mReadyChHash.values());

        MinervaDataManager dataManager = MinervaDataManager.getInstance();
        String svcId = dataManager.getServiceId();
        String regId = dataManager.getDeviceRegId();
        byte[] svcIdBytes = svcId.getBytes(utf8Charset);
        int svcIdSize = svcIdBytes.length;
        byte[] regIdBytes = regId.getBytes(utf8Charset);
        int regIdSize = regIdBytes.length;
        byte[] pathBytes = mFile.mStorageFilePath.getBytes(utf8Charset);
        int pathSize = pathBytes.length;

        // Nine ints and svcId, regId and path, as in DownloadChannelClient.
        ByteBuffer sendBuffer = ByteBuffer.allocate(36 + svcIdSize + regIdSize + pathSize);
        // With no channel ready, the checker asks again on a later tick.
        if (readyChannels.isEmpty())
            return;
        for (int i = 0; i < size; ++i) {
            // Round robin over ready channels, e.g. 5 misses with channels {0, 2} ready go to 0,
            // 2, 0, 2, 0. Indexes are also used to index mDownloadChannels.
            int sendChannelIdx = readyChannels.get(i % readyChannels.size());
            int sequence = missedSequence.get(i);

            // Same field order as DownloadChannelClient's first requests; only the transfer type 2
            // and the channel index chosen here differ.
            sendBuffer.putInt(906);
            sendBuffer.putInt(svcIdSize);
            sendBuffer.put(svcIdBytes);
            sendBuffer.putInt(regIdSize);
            sendBuffer.put(regIdBytes);
            sendBuffer.putInt(pathSize);
            sendBuffer.put(pathBytes);
            sendBuffer.putInt(1);
            // chunk transfer type 2: re-download of a missed chunk
            sendBuffer.putInt(2);
            sendBuffer.putInt(mDownloadChannels.length);
            sendBuffer.putInt(sendChannelIdx);
            sendBuffer.putInt(sequence);
            ((Buffer) sendBuffer).flip();
            DownloadChannelClient downloadChannel  = mDownloadChannels[sendChannelIdx];
            // downloadChunk waits for the write to finish, so the buffer can be cleared and
            // refilled for the next sequence. A channel whose socket is gone skips the request,
            // and a later tick asks again.
            downloadChannel.downloadChunk(sendBuffer);
            ((Buffer) sendBuffer).clear();

            // pad some delay
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the timer thread every 2 seconds. E.g. with the last chunk 5 s ago it posts
     * TYPE_MISS_DETECT with all remaining sequences, and at 10 s it posts TYPE_FAIL_DETECT. Any
     * tick between 3 and 9 s of idleness asks again, so missed chunks are requested about three
     * times before failure.
     */
    private void checkDownload() {
        long lastOpTime = mFile.mLastOpTime;
        if ((System.currentTimeMillis() - lastOpTime) > 9000) {
            // fail
            DownloadQueue.DownloadMessage msg = new DownloadQueue.DownloadMessage();
            msg.mMsgType = DownloadQueue.TYPE_FAIL_DETECT;
            mMsgQueue.enQ(msg);
            return;
        } else if ((System.currentTimeMillis() - lastOpTime) > 3000) {
            // check missing
            if (mRemainChunkHash.size() > 0) {
                // The keys are copied so the handler thread works on a fixed list while completed
                // writes keep removing keys.
                Object[] args = {new ArrayList<Integer>(mRemainChunkHash.keySet())};
                DownloadQueue.DownloadMessage msg = new DownloadQueue.DownloadMessage();
                msg.mMsgType = DownloadQueue.TYPE_MISS_DETECT;
                msg.mArgv = args;
                mMsgQueue.enQ(msg);
            }
        }
    }

    /**
     * Lets other threads post into the queue that run() consumes.
     */
    public DownloadQueue getMessageQueue() {
        return mMsgQueue;
    }
}
