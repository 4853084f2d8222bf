package com.miledor.minerva.client.android;

import java.nio.file.Path;

/**
 * The result arguments carry codes from Result. Progress reports current out of total.
 */
public interface StorageTransferListener {
    void onDownloadResult(Path path, int result, String Message);
    void onUploadResult(Path path, int result, String Message);
    void onDownloadProgress(Path path, int result, long current, long total);
    void onUploadProgress(Path path, int result, long current, long total);
}
