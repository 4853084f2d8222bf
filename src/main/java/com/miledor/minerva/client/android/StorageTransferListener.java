/*
 * Callbacks for transfers keyed by Path: a result code and message per download or upload, and
 * progress with current and total.
 */
package com.miledor.minerva.client.android;

import java.nio.file.Path;

public interface StorageTransferListener {
    void onDownloadResult(Path path, int result, String message);
    void onUploadResult(Path path, int result, String message);
    void onDownloadProgress(Path path, int progress, long current, long total);
    void onUploadProgress(Path path, int progress, long current, long total);
}
