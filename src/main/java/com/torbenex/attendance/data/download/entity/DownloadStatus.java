/*
 * Pair of byte counts. Complete means the downloaded count equals the total exactly, so 0 of 0
 * also counts as complete.
 */
package com.torbenex.attendance.data.download.entity;

/**
 * Progress of one download, in bytes.
 */
public class DownloadStatus {

    private final long downloadSize;
    private final long totalSize;

    public DownloadStatus(long downloadSize, long totalSize) {
        this.downloadSize = downloadSize;
        this.totalSize = totalSize;
    }

    public boolean isDownloadCompleted() {
        return downloadSize == totalSize;
    }
}
