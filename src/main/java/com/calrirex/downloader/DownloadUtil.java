/*
 * Runs downloads through one shared instance. enqueue wraps a request in a DownloadRecord and
 * hands it to a pool of three worker threads. download streams the HTTP body into a temp file and
 * renames it. post forwards each state change to every registered callback on the main thread.
 * init must run before the first enqueue, because post needs the handler that init creates.
 */
package com.calrirex.downloader;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载管理：在后台线程用 HTTP 下载到 downloadDir/downloadName，在主线程通知监听者
 */
public class DownloadUtil {
    private static final int NEW_TASK = 0;
    private static final int START = 1;
    private static final int PROGRESS = 2;
    private static final int FINISH = 3;
    private static final int FAILED = 4;
    private static final DownloadUtil instance = new DownloadUtil();

    /**
     * With three fixed threads, a fourth enqueued request waits in the executor queue until a
     * thread is free, although it has already been reported as a new task.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    //每个 Context 一个监听
    private final Map<Context, DownloadCallback> listeners = new LinkedHashMap<>();
    private volatile Handler handler;

    private DownloadUtil() {
    }

    public static DownloadUtil get() {
        return instance;
    }

    public void init(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void registerListener(Context context, DownloadCallback callback) {
        // The map is keyed by Context, so registering again with the same Context replaces the
        // earlier callback.
        listeners.put(context, callback);
    }

    public void enqueue(DownloadRequest request) {
        final DownloadRecord record = new DownloadRecord(request);
        // This is posted before the task is queued, and the handler runs posts in order, so
        // listeners always see onNewTaskAdd before onStart.
        post(NEW_TASK, record, null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(record);
            }
        });
    }

    private void download(DownloadRecord record) {
        DownloadRequest request = record.getRequest();
        File dir = new File(request.getDownloadDir());
        //先写临时文件，下载完成后再改名，失败时不留下不完整的文件
        File temp = new File(dir, request.getDownloadName() + ".tmp");
        HttpURLConnection connection = null;
        try {
            record.state = DownloadRecord.STATE_DOWNLOADING;
            post(START, record, null);
            connection = (HttpURLConnection) new URL(request.getDownloadUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // getContentLength returns -1 when the server sends no length, which leaves the
            // record's total unknown.
            record.totalSize = connection.getContentLength();
            dir.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int shown = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    record.downloadedSize += n;
                    // A PROGRESS event is posted only when the whole percentage changes, so a file
                    // produces at most about 101 of them. With an unknown total the percentage
                    // stays 0, so only the first chunk posts one.
                    if (record.getProgress() != shown) {
                        shown = record.getProgress();
                        post(PROGRESS, record, null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Only a completely written temp file is renamed, so the final name is reached only
            // after the whole body has arrived.
            if (!temp.renameTo(new File(dir, request.getDownloadName()))) {
                throw new IOException("rename failed: " + temp);
            }
            record.state = DownloadRecord.STATE_FINISHED;
            post(FINISH, record, null);
        } catch (Exception e) {
            // Any failure, including a non-200 status or a failed rename, removes the temp file
            // and reports e.toString() as the message.
            temp.delete();
            record.state = DownloadRecord.STATE_FAILED;
            post(FAILED, record, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void post(final int event, final DownloadRecord record, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Callbacks read the record when this runs, not when it was posted, so a progress
                // callback may already see later byte counts.
                for (DownloadCallback callback : listeners.values()) {
                    switch (event) {
                        case NEW_TASK:
                            callback.onNewTaskAdd(record);
                            break;
                        case START:
                            callback.onStart(record);
                            break;
                        case PROGRESS:
                            callback.onProgress(record);
                            break;
                        case FINISH:
                            callback.onFinish(record);
                            break;
                        default:
                            callback.onFailed(record, message);
                            break;
                    }
                }
            }
        });
    }
}
