/*
 * Downloads the backend's update/update.properties over HttpURLConnection, parses it as Java
 * properties and returns an UpdateInfo, throwing when the answer can't be used.
 */
package com.appuadate;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Fetches the update info from the backend's update/update.properties (UTF-8 keys version,
 * description and url). It blocks, so it runs on a worker thread.
 */
public class UpdateInfoService {
    private Context context;

    public UpdateInfoService(Context context) {
        this.context = context;
    }

    public UpdateInfo getUpDateInfo() throws Exception {
        // The base address comes from GetServerUrl on each call, so setting the system property
        // before a call redirects it.
        HttpURLConnection conn = (HttpURLConnection) new URL(GetServerUrl.getUrl() + "/update/update.properties").openConnection();
        // Connecting and each read give up after 5000 ms, so an unreachable server ends in an
        // exception rather than a worker thread blocked without bound.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("update info: HTTP " + conn.getResponseCode());
            }
            Properties properties = new Properties();
            InputStream is = conn.getInputStream();
            // Properties.load with a bare InputStream reads ISO-8859-1; wrapping it in a UTF-8
            // reader keeps non-Latin descriptions intact.
            properties.load(new InputStreamReader(is, "UTF-8"));
            is.close();
            UpdateInfo info = new UpdateInfo();
            info.setVersion(properties.getProperty("version"));
            info.setDescription(properties.getProperty("description"));
            info.setUrl(properties.getProperty("url"));
            // Description may still be null; only version and url are required.
            if (info.getVersion() == null || info.getUrl() == null) {
                throw new IOException("update info: version or url missing");
            }
            return info;
        } finally {
            conn.disconnect();
        }
    }
}
