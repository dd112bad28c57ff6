/*
 * An immutable description of one download, made with
 * newBuilder().downloadUrl(...).downloadName(...).downloadDir(...).build(). DownloadUtil saves the
 * body as downloadDir/downloadName.
 */
package com.calrirex.downloader;

/**
 * 一个下载任务的请求：远程地址、保存的文件名和目录
 */
public class DownloadRequest {
    private final String downloadUrl;
    /**
     * The file name inside downloadDir; DownloadUtil first writes downloadName + ".tmp" next to
     * it.
     */
    private final String downloadName;
    private final String downloadDir;

    /**
     * Nothing is validated here: a builder setter that was never called leaves its field null.
     */
    private DownloadRequest(Builder builder) {
        downloadUrl = builder.downloadUrl;
        downloadName = builder.downloadName;
        downloadDir = builder.downloadDir;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDownloadName() {
        return downloadName;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    /**
     * Each setter returns the builder so calls can be chained. build copies the current values, so
     * one Builder can produce several requests if a field is changed between builds.
     */
    public static class Builder {
        private String downloadUrl;
        private String downloadName;
        private String downloadDir;

        public Builder downloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
            return this;
        }

        public Builder downloadName(String downloadName) {
            this.downloadName = downloadName;
            return this;
        }

        public Builder downloadDir(String downloadDir) {
            this.downloadDir = downloadDir;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
