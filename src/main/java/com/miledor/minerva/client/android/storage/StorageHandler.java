/*
 * Takes upload and download requests from a StorageMsgQueue on its own thread and runs each on a
 * five-thread pool. Each worker opens a TCP connection to REQ_PORT, sends the setup request as
 * JSON ending in "&#|" and reads the reply, which is framed the same way. On an OK result it
 * checks the chunk size and sequence count, starts an UploadHandler or DownloadHandler, and starts
 * up to MAX_CHANNEL_SIZE channel clients that share the handler's queue and one asynchronous
 * channel group. Non-OK codes and setup exceptions go to the StorageTransferListener. getInstance
 * or init must run first so the thread is started.
 */
package com.miledor.minerva.client.android.storage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.miledor.minerva.client.android.Result;
import com.miledor.minerva.client.android.StorageTransferListener;
import com.miledor.minerva.client.android.data.FileItem;
import com.miledor.minerva.client.android.data.MinervaDataManager;
import com.miledor.minerva.client.android.protocol.MinervaProtocol;
import com.miledor.minerva.client.android.protocol.storage.Transfer;
import com.miledor.minerva.client.android.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.CompletionHandler;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StorageHandler extends Thread {
  private static final String TAG = "StorageHandler";

  public static final int REQ_PORT = 8001; // 저장소 전용 TCP 포트
  public static final int UPLOAD_PORT = 8002; // 저장소 전용 업로드 TCP 포트
  public static final int DOWNLOAD_PORT = 8003; // 저장소 전용 다운로드 TCP 포트

  public static final int DOWNLOAD_PREFIX_BUFFER_SIZE = 300; // 다운로드 데이터 채널에 전송되는 프로토콜 정보를 수신하기 위한 버퍼 크기

  //한 파일에 대해 접속가능한 최대 소켓 갯수
  public static final int MAX_CHANNEL_SIZE = 200;

  /**
   * The single handler; it is replaced by a new one, with a fresh queue and pool, whenever it is
   * null or its thread is not alive.
   */
  private static StorageHandler instance;
  private StorageMsgQueue mMsgQueue;
  private ExecutorService mExecutor;
  private static ObjectMapper mapper = new ObjectMapper();

  private StorageTransferListener mStorageTransferListener;

  private Charset mCharset; //디코딩 캐릭터 셋

  /**
   * Creates the handler without starting its thread. An unstarted thread is not alive, so a later
   * getInstance or init replaces this object with another one and starts that one instead.
   */
  public static void initialize() {
    Logger.debug(TAG, "initialize enter");
    if (instance == null || !instance.isAlive()) {
      instance = new StorageHandler();
    }
  }

  /**
   * Returns a running handler, creating and starting a new one when none exists or the previous
   * thread has ended; messages left in an earlier handler's queue are not carried over.
   */
  public static StorageHandler getInstance() {
    Logger.debug(TAG, "getInstance enter");
    if (instance == null || !instance.isAlive()) {
      instance = new StorageHandler();
    }
    if (!instance.isAlive()) {
      instance.start();
    }
    return instance;
  }

  /**
   * Same as getInstance, without returning the handler.
   */
  public static void init() {
    if (instance == null || !instance.isAlive()) {
      instance = new StorageHandler();
    }
    if (!instance.isAlive()) {
      instance.start();
    }
  }

  /**
   * The fixed pool lets at most five upload or download setups run at once; further messages wait
   * in the pool's queue, not in mMsgQueue.
   */
  private StorageHandler() {
    super("StorageHandler");
    this.mMsgQueue = new StorageMsgQueue();
    this.mExecutor = Executors.newFixedThreadPool(5);
    mCharset = Charset.forName("UTF-8");
  }

  @Override
  public void run() {
    Logger.debug(TAG, "run enter");
    StorageMsgQueue.StorageMessage m = null;
    // Loops until getMessage returns null, which happens only after notifyDestroy; messages are
    // only dispatched here, so the loop never waits on a transfer.
    while (true) {
      m = this.mMsgQueue.getMessage();
      if (m == null)
        break;
      handleMsg(m);
    }
  }

  /**
   * Once the destroy flag is set, getMessage returns null even if messages are still queued, so
   * those are dropped. shutdown lets workers already submitted finish and the loop spins until
   * they have; it does not wait for the handler threads and channel clients those workers started,
   * since a worker returns as soon as they are launched.
   */
  public void stopHandler() {
    this.mMsgQueue.notifyDestroy();
    mExecutor.shutdown();
    while (!mExecutor.isTerminated()) {
    }
  }

  /**
   * Only upload and download messages are handed to the pool; any other type is ignored.
   */
  private void handleMsg(StorageMsgQueue.StorageMessage msg) {
    Logger.debug(TAG, "handleMsg enter");
    switch (msg.mMsgType) {
      case StorageMsgQueue.MSG_TYPE_UPLOAD:
      case StorageMsgQueue.MSG_TYPE_DOWNLOAD:
        MsgQueuingWorker worker = new MsgQueuingWorker(msg);
        mExecutor.execute(worker);
        break;
    }
  }

  /**
   * Expects params as host name, local file Path and destination directory. Sends the setup
   * request, then splits the file into the chunks the server asked for and uploads them over
   * parallel channels.
   */
  private void uploadFile(Object obj) {
    Logger.debug(TAG, "uploadFile enter");
    Object[] params = (Object[]) obj;
    String host = (String) params[0];
    Path localFilePath = (Path) params[1];
    String dstPath = (String) params[2];
    String serviceId = null;
    String regId = null;
    FileItem f = new FileItem();

    try {

      MinervaDataManager man = MinervaDataManager.getInstance();
      serviceId = man.getServiceId();
      regId = man.getDeviceRegId();

      // 파일 이름 구하기, 파일 이름과 storageFilePath 합치기
      String fileName = localFilePath.getFileName().toString();
      long fileSize = Files.size(localFilePath);

      //업로드 준비 요청
      Transfer.SetupFileUploadReq setupFileUploadReq = new Transfer.SetupFileUploadReq();
      setupFileUploadReq.mServiceId = serviceId;
      setupFileUploadReq.mRegId = regId;
      setupFileUploadReq.mSrcType = MinervaProtocol.STORAGE_DEVICE_TYPE_ANDROID;
      // Makes the directory start and end with "/": "docs" with file "a.txt" becomes
      // "/docs/a.txt", and "/docs/" is kept as is.
      if (dstPath.startsWith("/") == false)
        dstPath = "/" + dstPath;
      if (dstPath.endsWith("/") == false)
        dstPath = dstPath + "/";
      String storageFilePath = dstPath + fileName;
      setupFileUploadReq.mStorageFilePath = storageFilePath;
      setupFileUploadReq.mFileSize = (int) fileSize;

      InetSocketAddress serverAddress = new InetSocketAddress(host, REQ_PORT);
      SocketChannel sockChannel = null;

      try {
        sockChannel = SocketChannel.open(serverAddress);
      } catch (IOException e1) {
        e1.printStackTrace();
        // If the connection can't be opened, the method returns without calling the listener.
        return;
      }

      String jsonFramed = mapper.writeValueAsString(setupFileUploadReq);
      // "&#|" marks the end of a message; the server's reply is expected to end the same way.
      jsonFramed += "&#|";

      CharBuffer buf = CharBuffer.wrap(jsonFramed);
      while (buf.hasRemaining()) {
        try {
          // encode consumes all of buf in one call, so the loop normally makes one write; write
          // errors are only logged.
          sockChannel.write(mCharset.newEncoder().encode(buf));
        } catch (CharacterCodingException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      //응답 메시지 수신
      ByteBuffer resBuffer = ByteBuffer.allocate(2048);
      // The reply is read up to its terminator, at most 2048 bytes. A reply with no terminator in
      // it leaves resMsgJson null.
      int readCount = 0;
      try {
        readCount = readReply(sockChannel, resBuffer);
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // The request connection carries only this one exchange and is closed whether or not the
        // read succeeded.
        sockChannel.close();
      }

      String resMsgJson = null;
      if (readCount > 0) {
        resBuffer.flip();
        int rem = resBuffer.remaining();
        if (rem > 0) {
          byte[] resMsgByteData = new byte[rem];
          resBuffer.get(resMsgByteData);
          // rewind sets the position back to 0 after the copy, so the later get reads the JSON
          // from the start of the buffer.
          resBuffer.rewind();

          int lastIndex = -1;
          // Scans backward for the last "&#|"; lastIndex ends up at its '|'.
          for (int i = rem - 1; i >= 0; i--) {
            if (resMsgByteData[i] == '|') {
              if (i >= 2 && resMsgByteData[i - 1] == '#' && resMsgByteData[i - 2] == '&') {
                lastIndex = i;
                break;
              }
            }
          }

          if (lastIndex >= 0) {
            // The JSON is the lastIndex - 2 bytes before the terminator: for {"a":1}&#| the '|' is
            // at index 9, so 7 bytes are kept.
            byte[] tmpBuffer = new byte[lastIndex - 2];
            resBuffer.get(tmpBuffer, 0, lastIndex - 2);
            resMsgJson = new String(tmpBuffer, mCharset);
            Logger.debug(TAG, resMsgJson);
          }
        }
      }

      int resultCode = 0;
      Transfer.SetupFileUploadRes res = null;
      if (resMsgJson == null)
        resultCode = Result.RESULT_UNKNOWN_ERROR;
      else {
        // A reply that isn't valid JSON for this type throws to the outer catch, which reports
        // RESULT_UNKNOWN_ERROR.
        res = mapper.readValue(resMsgJson, Transfer.SetupFileUploadRes.class);
        resultCode = res.mResultCode;
      }

      if (resultCode == Result.RESULT_OK) {
        //업로드 시작

        FileChannel fChannel = FileChannel.open(localFilePath, StandardOpenOption.READ);
        // The mapping stays usable after the channel is closed.
        MappedByteBuffer mapBuffer = fChannel.map(FileChannel.MapMode.READ_ONLY, 0L, fChannel.size());
        fChannel.close();

        int chunkSize = res.mChunkSize;
        if (chunkSize <= 0)
          throw new IOException("invalid chunk size: " + chunkSize);
        // Example: 2500 bytes with chunkSize 1000 gives chunkCount 2 and r 500, so sequenceCount
        // is 3; an empty file gives 0.
        int chunkCount = (int) fileSize / chunkSize;
        int r = (int) fileSize % chunkSize;

        int totalSequence = res.mTotalSequence;
        int sequenceCount = r > 0 ? chunkCount + 1 : chunkCount;
        // totalSequence must equal sequenceCount, except that an empty file may also have 1; 2500
        // bytes in 1000-byte chunks accepts only 3.
        if (totalSequence < sequenceCount || totalSequence > Math.max(sequenceCount, 1))
          throw new IOException("invalid total sequence: " + totalSequence);
        // For an empty file with totalSequence 1, chunks[0] is the one empty chunk.
        byte[][] chunks = new byte[totalSequence][];
        if (totalSequence > sequenceCount)
          chunks[0] = new byte[0];
        for (int i = 0; i < chunkCount; i++) {
          byte[] tmpBuffer = new byte[chunkSize];
          // Chunk i is copied from offset i * chunkSize; the shorter last chunk starts at
          // chunkCount * chunkSize.
          mapBuffer.position(i * chunkSize);
          mapBuffer.get(tmpBuffer);
          chunks[i] = tmpBuffer;
        }
        if (r > 0) {
          byte[] tmpBuffer = new byte[r];
          mapBuffer.position(chunkCount * chunkSize);
          mapBuffer.get(tmpBuffer);
          chunks[chunkCount] = tmpBuffer;
        }

        //FileItem 준비
        f.mLocalDir = localFilePath.getParent();
        f.mFileName = fileName;
        f.mFileSize = (int) fileSize;
        f.mStorageFilePath = storageFilePath;
        f.mTotalSequence = totalSequence;
        f.mChunkSize = chunkSize;
        f.mLastOpTime = System.currentTimeMillis();

        int channelSize = 0;
        // channelSize is the smaller of totalSequence and MAX_CHANNEL_SIZE; with totalSequence 0
        // no channel is started, though the handler still is.
        if (totalSequence > MAX_CHANNEL_SIZE)
          channelSize = MAX_CHANNEL_SIZE;
        else
          channelSize = totalSequence;

        UploadChannelClient[] channels = new UploadChannelClient[channelSize];

        //Todo executor 의 스레드 숫자는 조절할 수 있도록 클래스 최초 load 시 설정 불러오도록 하기
        ExecutorService executor =
            Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        // One group, on a cached pool with initial size 5, is shared by every channel of this file
        // and by its handler.
        AsynchronousChannelGroup channelGroup =
            AsynchronousChannelGroup.withCachedThreadPool(executor, 5);

        // The handler is started before any channel, and each channel gets the handler's queue and
        // the chunk array.
        UploadHandler handler = new UploadHandler(f, chunks, channels, channelGroup, mStorageTransferListener);
        handler.start();

        UploadQueue msgQueue = handler.getMessageQueue();

        for (int i = 0; i < channelSize; i++) {

          ArrayList<Integer> chNumbers = new ArrayList<Integer>();

          // Sequences are dealt round-robin: with 450 sequences and 200 channels, channel 10 gets
          // 10, 210 and 410, and channel 60 gets 60 and 260, so each sequence goes to exactly one
          // channel.
          for (int j = 0; (channelSize * j) + i < totalSequence; j++) {
            chNumbers.add((channelSize * j) + i);
          }

          String channelAddress = host + ":" + UPLOAD_PORT;

          UploadChannelClient channel = new UploadChannelClient(channelGroup, channelAddress, serviceId, regId, storageFilePath,
              localFilePath, (int) fileSize, chunkSize, i,
              1, channelSize, totalSequence, msgQueue, chNumbers, chunks);
          channel.setStorageTransferListener(mStorageTransferListener);
          channels[i] = channel;

          channel.start();
          try {
            // Starts are spaced 50 ms apart, so 200 channels hold this worker for about 10
            // seconds.
            Thread.sleep(50);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else {
        // A non-OK setup result is passed on with the server's code and its message.
        if (mStorageTransferListener != null)
          mStorageTransferListener.onUploadResult(localFilePath, resultCode, Result.getResultMessage(resultCode));
      }
    } catch (Exception e) {
      // Any exception during setup, including an invalid chunk size or sequence count, is reported
      // as RESULT_UNKNOWN_ERROR against the local file.
      if (mStorageTransferListener != null)
        mStorageTransferListener.onUploadResult(localFilePath, Result.RESULT_UNKNOWN_ERROR, Result.getResultMessage(Result.RESULT_UNKNOWN_ERROR));
      e.printStackTrace();
      return;
    }
  }

  /**
   * Expects params as host name, storage path, local directory and file name. Unlike upload, chunk
   * size, sequence count and file size all come from the server's reply.
   */
  private void downloadFile(Object obj) {
    Logger.debug(TAG, "downloadFile enter");
    Object[] params = (Object[]) obj;
    String host = (String) params[0];
    String storageFilePath = (String) params[1];
    Path localDir = (Path) params[2];
    String fileName = (String) params[3];
    String serviceId = null;
    String regId = null;

    try {
      MinervaDataManager man = MinervaDataManager.getInstance();
      serviceId = man.getServiceId();
      regId = man.getDeviceRegId();

      //다운로드 준비 요청
      Transfer.SetupFileDownloadReq setupFileDownloadReq = new Transfer.SetupFileDownloadReq();
      setupFileDownloadReq.mServiceId = serviceId;
      setupFileDownloadReq.mRegId = regId;
      setupFileDownloadReq.mSrcType = MinervaProtocol.STORAGE_DEVICE_TYPE_ANDROID;
      setupFileDownloadReq.mStorageFilePath = storageFilePath;

      InetSocketAddress serverAddress = new InetSocketAddress(host, REQ_PORT);
      SocketChannel sockChannel = null;

      try {
        sockChannel = SocketChannel.open(serverAddress);
      } catch (IOException e1) {
        e1.printStackTrace();
        return;
      }

      String jsonFramed = mapper.writeValueAsString(setupFileDownloadReq);
      jsonFramed += "&#|";

      CharBuffer buf = CharBuffer.wrap(jsonFramed);
      while (buf.hasRemaining()) {
        try {
          sockChannel.write(mCharset.newEncoder().encode(buf));
        } catch (CharacterCodingException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      //응답 메시지 수신
      ByteBuffer resBuffer = ByteBuffer.allocate(2048);
      int readCount = 0;
      try {
        readCount = readReply(sockChannel, resBuffer);
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        sockChannel.close();
      }

      String resMsgJson = null;
      if (readCount > 0) {
        resBuffer.flip();
        int rem = resBuffer.remaining();
        if (rem > 0) {
          byte[] resMsgByteData = new byte[rem];
          resBuffer.get(resMsgByteData);
          resBuffer.rewind();

          int lastIndex = -1;
          for (int i = rem - 1; i >= 0; i--) {
            if (resMsgByteData[i] == '|') {
              if (i >= 2 && resMsgByteData[i - 1] == '#' && resMsgByteData[i - 2] == '&') {
                lastIndex = i;
                break;
              }
            }
          }

          if (lastIndex >= 0) {
            byte[] tmpBuffer = new byte[lastIndex - 2];
            resBuffer.get(tmpBuffer, 0, lastIndex - 2);
            resMsgJson = new String(tmpBuffer, mCharset);
            Logger.debug(TAG, resMsgJson);
          }
        }
      }

      int resultCode = 0;
      Transfer.SetupFileDownloadRes res = null;
      if (resMsgJson == null)
        resultCode = Result.RESULT_UNKNOWN_ERROR;
      else {
        res = mapper.readValue(resMsgJson, Transfer.SetupFileDownloadRes.class);
        resultCode = res.mResultCode;
      }

      if (resultCode == Result.RESULT_OK) {
        //다운로드 시작
        //데이터 채널 구성

        int chunkSize = res.mChunkSize;
        int totalSequence = res.mTotalSequence;
        int fileSize = res.mFileSize;
        // Same check as upload, on the server's numbers: 0 bytes gives sequenceCount 0, so
        // totalSequence may be 0 or 1; 2500 bytes in 1000-byte chunks needs exactly 3.
        if (chunkSize <= 0 || fileSize < 0)
          throw new IOException("invalid chunk size or file size: " + chunkSize + ", " + fileSize);
        int sequenceCount = fileSize / chunkSize + (fileSize % chunkSize > 0 ? 1 : 0);
        if (totalSequence < sequenceCount || totalSequence > Math.max(sequenceCount, 1))
          throw new IOException("invalid total sequence: " + totalSequence);

        HashMap<Integer, Integer> rcvSequences = new HashMap<Integer, Integer>();
        for (int i = 0; i < totalSequence; i++) {
          rcvSequences.put(i, i);
        }

        //FileItem 준비
        FileItem f = new FileItem();
        f.mStorageFilePath = storageFilePath;
        f.mLocalDir = localDir;
        f.mFileName = fileName;
        f.mFileSize = fileSize;
        f.mTotalSequence = totalSequence;
        f.mChunkSize = chunkSize;
        f.mLastOpTime = System.currentTimeMillis();

        int channelSize = 0;
        if (totalSequence > MAX_CHANNEL_SIZE)
          channelSize = MAX_CHANNEL_SIZE;
        else
          channelSize = totalSequence;

        DownloadChannelClient[] channels = new DownloadChannelClient[channelSize];

        //Todo executor 의 스레드 숫자는 조절할 수 있도록 클래스 최초 load 시 설정 불러오도록 하기
        ExecutorService executor =
            Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        AsynchronousChannelGroup channelGroup =
            AsynchronousChannelGroup.withCachedThreadPool(executor, 5);

        DownloadHandler handler = new DownloadHandler(f, channels, channelGroup, mStorageTransferListener);
        handler.start();

        DownloadQueue msgQueue = handler.getMessageQueue();

        for (int i = 0; i < channelSize; i++) {

          ArrayList<Integer> chNumbers = new ArrayList<Integer>();

          // Same round-robin split as upload.
          for (int j = 0; (channelSize * j) + i < totalSequence; j++) {
            chNumbers.add((channelSize * j) + i);
          }

          String channelAddress = host + ":" + DOWNLOAD_PORT;

          DownloadChannelClient channel = new DownloadChannelClient(channelGroup, channelAddress, serviceId, regId, storageFilePath,
              chunkSize, i, channelSize, msgQueue, chNumbers);
          channel.setStorageTransferListener(mStorageTransferListener);
          channels[i] = channel;
          channel.start();
          try {
            // 10 ms between starts, so 200 channels take about 2 seconds.
            Thread.sleep(10);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

      } else {
        if (mStorageTransferListener != null)
          mStorageTransferListener.onDownloadResult(localDir.resolve(fileName), resultCode, Result.getResultMessage(resultCode));
      }
    } catch (Exception e) {
      // Setup exceptions are reported against localDir/fileName as RESULT_UNKNOWN_ERROR.
      if (mStorageTransferListener != null)
        mStorageTransferListener.onDownloadResult(localDir.resolve(fileName),
            Result.RESULT_UNKNOWN_ERROR, Result.getResultMessage(Result.RESULT_UNKNOWN_ERROR));
      return;
    }
  }

  /**
   * Reads until the reply ends with the "&#|" terminator, the server closes or the buffer is full,
   * so a reply split over several reads is read whole. Returns the bytes read, or the last read's
   * count when there are none.
   */
  private static int readReply(SocketChannel channel, ByteBuffer buffer) throws IOException {
    int count;
    // On a blocking channel, read returns 0 only when the buffer is full and -1 at end of stream;
    // either one ends the loop.
    while ((count = channel.read(buffer)) > 0) {
      int end = buffer.position();
      // Only the bytes at the current end are checked, so a terminator followed by more bytes in
      // the same read doesn't stop the loop; the caller's backward scan still finds it.
      if (end >= 3 && buffer.get(end - 3) == '&' && buffer.get(end - 2) == '#' && buffer.get(end - 1) == '|')
        break;
    }
    // When the server closes without sending anything, -1 is returned and the caller treats the
    // reply as missing.
    return buffer.position() > 0 ? buffer.position() : count;
  }

  /**
   * Workers read this field when they run, so transfers already handed to their handlers keep the
   * listener they were given.
   */
  public void clearStorageTransferListener() {
    this.mStorageTransferListener = null;
  }

  /**
   * Senders build messages with createMessage and enqueue them here with sendMessage.
   */
  public StorageMsgQueue getMessageQueue() {
    return this.mMsgQueue;
  }

  /**
   * Runs one upload or download on a pool thread, chosen by message type.
   */
  public class MsgQueuingWorker implements Runnable {
    private StorageMsgQueue.StorageMessage mMsg;

    public MsgQueuingWorker(StorageMsgQueue.StorageMessage msg) {
      mMsg = msg;
    }

    @Override
    public void run() {
      switch (mMsg.mMsgType) {
        case StorageMsgQueue.MSG_TYPE_UPLOAD:
          uploadFile(mMsg.mData);
          break;
        case StorageMsgQueue.MSG_TYPE_DOWNLOAD:
          downloadFile(mMsg.mData);
          break;
      }
    }
  }

  public void setStorageTransferListener(StorageTransferListener listener) {
    this.mStorageTransferListener = listener;
  }

  /**
   * Reports the result of an asynchronous file write as a download result; the attachment holds
   * the listener at index 0 and the file's Path at index 1.
   */
  public class FileWriteCompletionHandler implements CompletionHandler<Integer, Object[]> {

    @Override
    public void completed(Integer result, Object[] attachment) {
      StorageTransferListener listener = (StorageTransferListener) attachment[0];
      Path filePath = (Path) attachment[1];

      // Any positive byte count is reported as success (code 1). A zero-byte write is only logged;
      // a failure is reported as -1.
      if (result > 0) {
        if (listener != null)
          listener.onDownloadResult(filePath, Result.RESULT_OK, Result.getResultMessage(Result.RESULT_OK));
      } else if (result == 0) {
        Logger.error(TAG, "FileWriteCompletionHandler o byte done!! what can i do?");
      }
    }

    @Override
    public void failed(Throwable exc, Object[] attachment) {
      // Any write failure is reported as RESULT_UNKNOWN_ERROR for the attached path.
      Logger.error(TAG, "FileWriteCompletionHandler failed");
      StorageTransferListener listener = (StorageTransferListener) attachment[0];
      if (listener != null)
        listener.onDownloadResult((Path) attachment[1], Result.RESULT_UNKNOWN_ERROR, Result.getResultMessage(Result.RESULT_UNKNOWN_ERROR));
    }
  }
}
