/*
 * Implemented by screens that call DownloadUtil.registerListener. DownloadUtil posts its events
 * through a main-looper handler to each registered callback and passes the shared DownloadRecord.
 */
package com.calrirex.downloader;

/**
 * 下载状态回调，都在主线程调用
 */
public interface DownloadCallback {
    void onNewTaskAdd(DownloadRecord downloadRecord);

    void onStart(DownloadRecord downloadRecord);

    void onProgress(DownloadRecord downloadRecord);

    void onPaused(DownloadRecord downloadRecord);

    void onFinish(DownloadRecord downloadRecord);

    void onFailed(DownloadRecord downloadRecord, String message);

    void onResume(DownloadRecord downloadRecord);

    void onReEnqueue(DownloadRecord downloadRecord);
}
