/*
 * Holds process-wide shared objects: the Application instance, one Volley request queue and one
 * MediaPlayer. All three are created in onCreate and read through static fields, so the static
 * accessors return null until onCreate has run. A bitmap cache is built lazily, and the app's data
 * directory is read from its package info.
 */
package com.calrirex.listen;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lws.allenglish.util.BitmapCache;

public class BaseApplication extends Application {
    private static BaseApplication instance;
    public static MediaPlayer mediaPlayer;
    private BitmapCache bitmapCache;
    //http请求队列
    public static RequestQueue queue;
    private static PackageInfo packInfo;

    @Override
    public void onCreate() {

        super.onCreate();
        instance = this;
        queue = Volley.newRequestQueue(getApplicationContext());
        mediaPlayer = new MediaPlayer();

    }

    /*全局上下文*/
    public static BaseApplication getInstance(){
        return instance;
    }
    //图片缓存
    public BitmapCache getBitmapCache () {
        // The cache is built on the first request and reused for every later call.
        if (this.bitmapCache == null) {
            this.bitmapCache = new BitmapCache();
        }
        return this.bitmapCache;
    }

    public String getPath()  {
        // Package info is cached in a static field after a successful lookup. If the lookup fails
        // it stays null, an empty string is returned, and the next call tries again.
        if (packInfo == null) getAppInfo();
        return (packInfo == null || packInfo.applicationInfo == null) ? "" : packInfo.applicationInfo.dataDir;
    }
    private void getAppInfo() {

        PackageManager pm = this.getPackageManager();
        try {
            packInfo = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }



    public static RequestQueue getHttpQueue() {
        return queue;
    }
}
