/*
 * Status and downloaded file for one URL; PreDownloadManager creates one per finished download,
 * with status SUCCESS or FAIL.
 */
package com.torbenex.attendance.data.download.pre;

import java.io.File;

public class PreResult {

    public static final int NONE = 0;
    public static final int PENDING = 1;
    public static final int DOWNLOADING = 2;
    public static final int SUCCESS = 3;
    public static final int FAIL = 4;

    private int status = NONE;

    private File file = null;

    public PreResult() {
    }

    public PreResult(int status, File file) {
        this.status = status;
        this.file = file;
    }

    public int getStatus() {
        return status;
    }

    public File getFile() {
        return file;
    }

    public void refresh(int status, File file) {
        this.status = status;
        this.file = file;
    }

    /**
     * Stricter than the status alone: the file must still exist on disk, so a deleted file counts
     * as not downloaded and getDownload fetches it again.
     */
    public boolean isRealSuccess() {
        if (status == SUCCESS && file != null && file.exists()) {
            return true;
        } else {
            return false;
        }
    }
}
