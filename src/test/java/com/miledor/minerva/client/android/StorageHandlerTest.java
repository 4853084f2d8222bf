/*
 * Checks file transfer through MinervaManager against the inherited server. Each test registers
 * first, then uploads or downloads files and compares bytes, while the listener collects {path,
 * result} pairs and counts upload progress calls. The cases cover several chunks, a chunk lost in
 * either direction, answers split over two reads, overwriting a larger local file, an empty file,
 * a missing remote file, a folder that cannot be made, and more chunks than channels.
 */
package com.miledor.minerva.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miledor.minerva.client.android.channel.PushTestBase;
import com.miledor.minerva.client.android.data.MinervaDataManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageHandlerTest extends PushTestBase {
    private final MinervaManager mm = MinervaManager.getInstance();
    /** {path, result} of each onUploadResult and onDownloadResult. */
    private final List<Object[]> uploaded = new CopyOnWriteArrayList<>();
    private final List<Object[]> downloaded = new CopyOnWriteArrayList<>();
    private final AtomicInteger uploadProgress = new AtomicInteger();
    private Path dir;

    @Before
    public void registerAndListen() throws Exception {
        mm.registerDevice("127.0.0.1", "svc-1", "kim");
        // Waits until the stored regId belongs to svc-1, so every transfer starts with a
        // registration in place.
        waitFor(() -> mm.isDeviceAppRegister("svc-1", MinervaDataManager.getInstance().getDeviceRegId()));
        dir = RuntimeEnvironment.getApplication().getFilesDir().toPath();
        mm.setStorageTransferListener(new StorageTransferListener() {
            @Override
            public void onDownloadResult(Path path, int result, String message) {
                downloaded.add(new Object[]{path, result});
            }

            @Override
            public void onUploadResult(Path path, int result, String message) {
                uploaded.add(new Object[]{path, result});
            }

            @Override
            public void onDownloadProgress(Path path, int result, long current, long total) {
            }

            @Override
            public void onUploadProgress(Path path, int result, long current, long total) {
                uploadProgress.incrementAndGet();
            }
        });
    }

    private static byte[] content(int size) {
        // Seeding Random with the size makes the content repeatable for a given size.
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void fileOfSeveralChunksUploadsAndDownloadsByteIdentical() throws Exception {
        // 3 * chunkSize - 100 bytes gives three chunks with the last one 100 bytes short, so a
        // partial final chunk is covered.
        byte[] content = content(3 * server.chunkSize - 100);
        Path local = Files.write(dir.resolve("report.bin"), content);

        // Uploading into folder docs puts the file at /docs/report.bin on the server; the result
        // carries the local path and code 1, after at least one progress call.
        assertTrue(mm.uploadFile("127.0.0.1", local, "docs") != null);
        waitFor(() -> uploaded.size() == 1);
        assertEquals(local, uploaded.get(0)[0]);
        assertEquals(1, uploaded.get(0)[1]);
        assertTrue(uploadProgress.get() > 0);
        assertArrayEquals(content, Files.readAllBytes(server.stored("/docs/report.bin")));

        Path into = dir.resolve("downloads");
        // The downloads folder does not exist yet and gets created; the result names folder/name.
        mm.downloadFile("127.0.0.1", "/docs/report.bin", into, "copy.bin");
        waitFor(() -> downloaded.size() == 1);
        assertEquals(into.resolve("copy.bin"), downloaded.get(0)[0]);
        assertEquals(1, downloaded.get(0)[1]);
        assertArrayEquals(content, Files.readAllBytes(into.resolve("copy.bin")));
    }

    @Test
    public void uploadChunkLostOnTheWayIsAskedForAgainAndSent() throws Exception {
        // The server drops the chunk numbered 1 once, yet the upload still ends with code 1 and
        // identical bytes because that chunk is requested and sent again.
        server.lose.add(1);
        byte[] content = content(3 * server.chunkSize);
        Path local = Files.write(dir.resolve("lossy.bin"), content);

        mm.uploadFile("127.0.0.1", local, "docs");
        waitFor(() -> uploaded.size() == 1);
        assertEquals(1, uploaded.get(0)[1]);
        assertArrayEquals(content, Files.readAllBytes(server.stored("/docs/lossy.bin")));
    }

    @Test
    public void downloadChunkNotAnsweredIsAskedForAgainAndWritten() throws Exception {
        byte[] content = content(3 * server.chunkSize - 1);
        Files.createDirectories(server.stored("/docs/lossy.bin").getParent());
        Files.write(server.stored("/docs/lossy.bin"), content);
        // Here the server leaves download chunk 1 unanswered once, and the client asks for it
        // again.
        server.lose.add(1);

        mm.downloadFile("127.0.0.1", "/docs/lossy.bin", dir.resolve("downloads"), "lossy.bin");
        waitFor(() -> downloaded.size() == 1);
        assertEquals(1, downloaded.get(0)[1]);
        assertArrayEquals(content, Files.readAllBytes(dir.resolve("downloads/lossy.bin")));
    }

    @Test
    public void downloadOverALargerLocalFileLeavesJustTheDownloadedBytes() throws Exception {
        byte[] content = content(8050);
        Files.createDirectories(server.stored("/docs/new.bin").getParent());
        Files.write(server.stored("/docs/new.bin"), content);
        Files.createDirectories(dir.resolve("downloads"));
        // The local file starts at 300000 bytes; after the 8050-byte download it holds exactly the
        // new bytes, so the old tail is cut off.
        Files.write(dir.resolve("downloads/new.bin"), content(300000));

        mm.downloadFile("127.0.0.1", "/docs/new.bin", dir.resolve("downloads"), "new.bin");
        waitFor(() -> downloaded.size() == 1);
        assertEquals(1, downloaded.get(0)[1]);
        assertArrayEquals(content, Files.readAllBytes(dir.resolve("downloads/new.bin")));
    }

    @Test
    public void answersSplitOverTwoReadsStillUploadAndDownload() throws Exception {
        // Every answer arrives in two parts in both directions; 2 * chunkSize - 10 bytes gives two
        // chunks.
        server.splitFrames = true;
        byte[] content = content(2 * server.chunkSize - 10);
        Path local = Files.write(dir.resolve("split.bin"), content);

        mm.uploadFile("127.0.0.1", local, "docs");
        waitFor(() -> uploaded.size() == 1);
        assertEquals(1, uploaded.get(0)[1]);
        mm.downloadFile("127.0.0.1", "/docs/split.bin", dir.resolve("downloads"), "split.bin");
        waitFor(() -> downloaded.size() == 1);
        assertEquals(1, downloaded.get(0)[1]);
        assertArrayEquals(content, Files.readAllBytes(dir.resolve("downloads/split.bin")));
    }

    @Test
    public void downloadIntoFolderThatCannotBeMadeReportsFailure() throws Exception {
        byte[] content = content(100);
        Files.createDirectories(server.stored("/docs/a.bin").getParent());
        Files.write(server.stored("/docs/a.bin"), content);

        // The target sits under nested folders that do not exist; the result is -1201 rather than
        // a written file.
        mm.downloadFile("127.0.0.1", "/docs/a.bin", dir.resolve("no/such/folder"), "a.bin");
        waitFor(() -> downloaded.size() == 1);
        assertEquals(-1201, downloaded.get(0)[1]);
    }

    @Test
    public void downloadOfMissingFileReportsFileNotExist() {
        // A path the server lacks answers RESULT_FILE_NOT_EXIST through the download callback.
        mm.downloadFile("127.0.0.1", "/docs/none.bin", dir.resolve("downloads"), "none.bin");
        waitFor(() -> downloaded.size() == 1);
        assertEquals(Result.RESULT_FILE_NOT_EXIST, downloaded.get(0)[1]);
    }

    @Test
    public void emptyFileUploadsAndDownloads() throws Exception {
        Path local = Files.write(dir.resolve("empty.txt"), new byte[0]);

        // Folder /docs/ ends at the same /docs/empty.txt that folder docs would give; zero bytes
        // go both ways with code 1.
        mm.uploadFile("127.0.0.1", local, "/docs/");
        waitFor(() -> uploaded.size() == 1);
        assertEquals(1, uploaded.get(0)[1]);
        assertEquals(0, Files.size(server.stored("/docs/empty.txt")));

        mm.downloadFile("127.0.0.1", "/docs/empty.txt", dir.resolve("downloads"), "empty.txt");
        waitFor(() -> downloaded.size() == 1);
        assertEquals(1, downloaded.get(0)[1]);
        assertEquals(0, Files.size(dir.resolve("downloads/empty.txt")));
    }

    @Test
    public void fileOfMoreChunksThanChannelsDownloads() throws Exception {
        // With 8-byte chunks, 8 * 205 - 3 = 1637 bytes make 205 chunks, the last of 5 bytes.
        server.chunkSize = 8;
        byte[] content = content(8 * 205 - 3);
        Files.createDirectories(server.stored("/big/many.bin").getParent());
        Files.write(server.stored("/big/many.bin"), content);

        mm.downloadFile("127.0.0.1", "/big/many.bin", dir.resolve("downloads"), "many.bin");
        waitFor(() -> downloaded.size() == 1);
        assertEquals(1, downloaded.get(0)[1]);
        assertArrayEquals(content, Files.readAllBytes(dir.resolve("downloads/many.bin")));
    }
}
