/*
 * Plain holder of public fields for one file; it has no methods, so every field keeps its Java
 * default until assigned.
 */
package com.miledor.minerva.client.android.data;

import java.nio.file.Path;

public class FileItem {

    public String      mFileName;
    public int         mChunkSize;
    public int         mFileSize;
    public int         mTotalSequence;
    public Path        mLocalDir;
    public long        mLastOpTime;
    public String      mStorageFilePath;
}
