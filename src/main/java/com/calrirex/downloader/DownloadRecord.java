/*
 * Holds the state and byte counts of one download. The DownloadUtil worker thread writes the
 * volatile fields, and main-thread callbacks read them.
 */
package com.calrirex.downloader;

/**
 * 一个下载任务：请求、已下载和总字节数、状态
 */
public class DownloadRecord {
    public static final int STATE_WAITING = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_FINISHED = 2;
    public static final int STATE_FAILED = 3;

    private final DownloadRequest request;
    volatile long downloadedSize;
    volatile long totalSize = -1;  //未知时为-1
    volatile int state = STATE_WAITING;

    DownloadRecord(DownloadRequest request) {
        this.request = request;
    }

    public DownloadRequest getRequest() {
        return request;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getState() {
        return state;
    }

    /**
     * 进度百分比 0-100
     */
    public int getProgress() {
        if (state == STATE_FINISHED) {
            return 100;
        }
        // Example: 512 of 2048 bytes gives 25. With totalSize -1 the result stays 0 until the
        // record is finished. The product is computed as a long, so large files don't overflow it.
        return totalSize > 0 ? (int) (downloadedSize * 100 / totalSize) : 0;
    }
}
