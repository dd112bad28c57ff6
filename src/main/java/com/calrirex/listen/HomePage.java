/*
 * Sets up the app's home screen and keeps its bundled listening database and the app itself up to
 * date. The screen wires its menu rows and category tiles to other activities. When the database
 * file is missing or older than dbversion, a worker thread copies a raw resource to DB_PATH and
 * unzips it. Message 1 to handler then hides the loading layout, records the version and shows the
 * recommended fragment. A second worker fetches update info and sends message 0, which can lead to
 * an APK download, a signature check and the system installer. The static isCopying flag is shared
 * between the worker threads and onClick, and handler carries results back to the main thread.
 */
package com.calrirex.listen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appuadate.UpdateInfo;
import com.appuadate.UpdateInfoService;
import com.lws.allenglish.controller.activities.BookmarkActivity;
import com.lws.allenglish.controller.activities.LearningListActivity;
import com.lws.allenglish.controller.activities.SearchWordActivity;
import com.lws.allenglish.controller.activities.TrandslationActivity;
import com.calrirex.greendao.ChapterBean;
import com.calrirex.greendao.ChapterDao;
import com.calrirex.greendao.DBController;
import com.calrirex.greendao.MenuBean;
import com.calrirex.greendao.MenuDao;
import com.bratalix.englishbook.MainActivityBook;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HomePage extends FragmentActivity implements View.OnClickListener {
    public static int money =5;
    /** The paywall stays in force: VIP checks apply. */
    public static boolean isFree = false;
    /** Audio comes from <server>/mp3/<chapter id>.mp3. */
    public static boolean isNewMp3 = true;
    /**
     * Ends with a separator, so callers append bare file names; the downloaded APK and the mp3
     * files are written here.
     */
    public static final String dataPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "moxieenglishlisten"+ File.separator;
    /**
     * A static initializer, so BaseApplication.getInstance() must already return the application
     * when this class is first loaded.
     */
    public static final String APK_INSTALL_PATH = BaseApplication.getInstance().getPath();
    /**
     * True while the raw database is being copied and unzipped; onClick ignores category taps
     * until it is cleared.
     */
    public static boolean isCopying = false;
    /**
     * Ends with a separator, so copyFilesFromRaw can append a file name directly.
     */
    public static final String DB_PATH = APK_INSTALL_PATH + File.separator + "databases" + File.separator;
    private RelativeLayout loadingLayout;
    private ProgressDialog pBar;
    /**
     * Compared with the "dbversion" value kept in the config preferences. For example, a stored 14
     * is below 15, so the database is extracted again; handler message 1 then stores 15, and later
     * launches skip the copy.
     */
    private int dbversion = 15;
    private TextView geren_text;
    private FragmentTransaction transaction;
    private FragmentManager manager;
    private ImageView page0, page10;
    private ImageView page2;
    private ImageView page3;
    private ImageView page4,page5;
    private Fragment recommendFragment;
    private ImageView page7, page8;
    private LinearLayout userLayout,feedbackLayout,wordLayout,translateLayout,markLayout,layout_yinsi;
    /**
     * Assigned on the update thread before message 0 is sent, so handler only reads it after it is
     * set.
     */
    private UpdateInfo info;
    private SharedPreferences mSharedPreferences;
    private Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.activity_home_page);
        geren_text=findViewById(R.id.geren_text);
        loadingLayout = findViewById(R.id.loading_layout);
        userLayout=findViewById(R.id.layout_me);
        feedbackLayout=findViewById(R.id.layout_feedback);
        wordLayout=findViewById(R.id.layout_word);
        translateLayout=findViewById(R.id.layout_translate);
        markLayout=findViewById(R.id.layout_mark);
        layout_yinsi=findViewById(R.id.layout_yinsi);
        // userLayout visibility is set here and again when the database is ready in handler.
        if (HomePage.isFree){
            userLayout.setVisibility(View.GONE);
        }else {
            userLayout.setVisibility(View.VISIBLE);
        }
        markLayout.setOnClickListener(this);
        userLayout.setOnClickListener(this);
        layout_yinsi.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        wordLayout.setOnClickListener(this);
        translateLayout.setOnClickListener(this);
        page0 = (ImageView) findViewById(R.id.page0);
        page0.setOnTouchListener(listener);
        page0.setOnClickListener(this);
        page2 = (ImageView) findViewById(R.id.page2);
        page2.setOnTouchListener(listener);
        page2.setOnClickListener(this);
        page3 = (ImageView) findViewById(R.id.page3);
        page3.setOnTouchListener(listener);
        page3.setOnClickListener(this);
        page4 = (ImageView) findViewById(R.id.page4);
        page4.setOnTouchListener(listener);
        page4.setOnClickListener(this);
        page5 = (ImageView) findViewById(R.id.page5);
        page5.setOnTouchListener(listener);
        page5.setOnClickListener(this);
        page7 = (ImageView) findViewById(R.id.page7);
        page7.setOnTouchListener(listener);
        page7.setOnClickListener(this);
        page8 = (ImageView) findViewById(R.id.page8);
        page8.setOnTouchListener(listener);
        page8.setOnClickListener(this);
        page10 = (ImageView) findViewById(R.id.page10);
        page10.setOnTouchListener(listener);
        page10.setOnClickListener(this);
        String filepath = DB_PATH + "moxieenglishlisten.db";
        File dbFile = new File(filepath);
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", MODE_PRIVATE);
        int storedDbVersion = sharedPreferences.getInt("dbversion", 0);
        // A fresh install has stored version 0, and a missing file forces a copy whatever the
        // stored value. Either condition alone is enough to extract again.
        if (!dbFile.exists() || storedDbVersion < dbversion) {
            // The flag is static and blocks the category taps in onClick until unzip clears it.
            // unzip clears it after its loop even when extraction threw, and readInputStream
            // when writing the archive fails.
            isCopying = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    copyFilesFromRaw(context, R.raw.moxieenglishlisten, "moyelisten.db", DB_PATH);
                }
            }).start();
        } else {
            isCopying = false;
            // The database is already current, so the fragment is shown at once without a worker
            // thread.
            handler.sendEmptyMessage(1);
        }
        mSharedPreferences = getSharedPreferences("canonInfo", MODE_PRIVATE);
        int policyAgreed = mSharedPreferences.getInt("yinsi", 0);
        // While the stored flag is below 1, the about screen opens, and this launch skips the
        // permission request, the data folder and the update check.
        if (policyAgreed < 1) {
            SharedPreferences.Editor mEditor = sharedPreferences.edit();
            mEditor.putInt("yinsi", 1);
            mEditor.commit();
            Intent mIntent = new Intent();
            mIntent.setClass(HomePage.this, AboutMeActivity.class);
            startActivity(mIntent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermission();
            }
            // The external data folder is created before any download writes into it.
            File file = new File(HomePage.dataPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The update check touches the network, so it runs off the main thread. If it throws,
            // no message is sent and no dialog appears.
            new Thread() {
                @Override
                public void run() {
                    try {
                        UpdateInfoService service = new UpdateInfoService(HomePage.this);
                        info = service.getUpDateInfo();
                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        // onResume finishes this activity when isAgree is false, so another screen that clears the
        // flag closes the home page once the user returns to it.
        AboutMeActivity.isAgree=true;
        closeAndroidPDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AboutMeActivity.isAgree){
           finish();
        }
    }

    /**
     * Both blocks use reflection on platform classes. The second sets ActivityThread's
     * mHiddenApiWarningShown to true on the current thread object. Each block catches its own
     * exceptions, so a missing class or member only prints a trace and never stops onCreate.
     */
    private void closeAndroidPDialog(){
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Menu rows open their activities unconditionally. Each category tile opens ClassActivity with
     * its category text in the "title" extra, but only when no database copy is running; a tap
     * during extraction does nothing.
     */
    @Override
    public void onClick(View view) {
        Intent mIntent = new Intent();
        switch (view.getId()) {
            case R.id.layout_feedback:
                mIntent.setClass(HomePage.this, AboutMeActivity.class);
                startActivity(mIntent);
                break;
            case R.id.layout_me:
                mIntent.setClass(HomePage.this, UserActivity.class);
                startActivity(mIntent);
                break;
            case R.id.layout_word:
                mIntent.setClass(HomePage.this,SearchWordActivity.class);
                startActivity(mIntent);
                break;
            case R.id.layout_mark:
                mIntent=new Intent(HomePage.this,BookmarkActivity.class);
                startActivity(mIntent);
                break;
            case R.id.layout_translate:
                mIntent.setClass(HomePage.this,TrandslationActivity.class);
                startActivity(mIntent);
                break;
            case R.id.layout_yinsi:
                mIntent.setClass(HomePage.this,MainActivityBook.class);
                startActivity(mIntent);
                break;
            case R.id.page0:
                if (!isCopying) {
                    mIntent.setClass(HomePage.this, ClassActivity.class);
                    mIntent.putExtra("title", "有声读物");
                    startActivity(mIntent);
                }
                break;
            case R.id.page2:
                if (!isCopying) {
                    mIntent.setClass(HomePage.this, ClassActivity.class);
                    mIntent.putExtra("title", "名人传记");
                    startActivity(mIntent);
                }
                break;
            case R.id.page3:
                if (!isCopying) {
                    mIntent.setClass(HomePage.this, ClassActivity.class);
                    mIntent.putExtra("title", "电影原声");
                    startActivity(mIntent);
                }
                break;
            case R.id.page4:
                if (!isCopying) {
                    mIntent.setClass(HomePage.this, ClassActivity.class);
                    mIntent.putExtra("title", "美剧原声");
                    startActivity(mIntent);
                }
                break;
            case R.id.page5:
                if (!isCopying) {
                    mIntent.setClass(HomePage.this, ClassActivity.class);
                    mIntent.putExtra("title", "TED演讲");
                    startActivity(mIntent);
                }
                break;
            case R.id.page7:
                if (!isCopying) {
                    mIntent.setClass(HomePage.this, ClassActivity.class);
                    mIntent.putExtra("title", "英语演讲");
                    startActivity(mIntent);
                }
                break;
            case R.id.page8:
                if (!isCopying) {
                    mIntent.setClass(HomePage.this, ClassActivity.class);
                    mIntent.putExtra("title", "脱口秀");
                    startActivity(mIntent);
                }
                break;
            case R.id.page10:
                if (!isCopying) {
                    mIntent.setClass(HomePage.this, ClassActivity.class);
                    mIntent.putExtra("title", "青少儿版");
                    startActivity(mIntent);
                }
                break;
        }
    }

    /**
     * Runs on a worker thread. The target path is storagePath plus fileName with nothing in
     * between, so storagePath must end with a separator, as DB_PATH does.
     */
    public void copyFilesFromRaw(Context context, int id, String fileName, String storagePath) {
        InputStream inputStream = context.getResources().openRawResource(id);
        File file = new File(storagePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        readInputStream(storagePath + fileName, inputStream);
    }

    /**
     * The resource is copied into storageFile in chunks the size of the buffer. The number of
     * reads therefore depends on what available() reports for the stream. Only after a successful
     * write and close is the file unzipped, on the same thread.
     */
    public void readInputStream(String storageFile, InputStream inputStream) {
        File file = new File(storageFile);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[inputStream.available()];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
            fos.close();
            inputStream.close();
            // Extraction targets DB_PATH whatever folder storageFile is in.
            unzip(storageFile, DB_PATH);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            isCopying = false;
        } catch (IOException e) {
            e.printStackTrace();
            isCopying = false;
        }
    }

    /**
     * Each entry is written to exportpath + "/" + its name, with parent folders created as needed.
     * With DB_PATH the result has two separators in a row, which File collapses. A failure inside
     * one entry is caught per entry, so later entries are still tried. A failure opening the
     * archive ends extraction at once.
     */
    private void unzip(String path, String exportpath) {
        ZipInputStream zipInputStream = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(path);
            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                try {
                    int size = 0;
                    // zipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive, so the inner loop copies exactly one entry.
                    byte[] buffer = new byte[4096];
                    String fileName = zipEntry.getName();
                    File file = new File(exportpath + "/" + fileName);
                    File mFile = new File(file.getParent());
                    if (!mFile.exists()) {
                        mFile.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
                    while ((size = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, size);
                    }
                    bos.flush();
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            zipInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These steps run whether or not extraction succeeded. isCopying is cleared and message 1
        // still shows the home fragment after a failed unzip.
        File file = new File(DB_PATH + "moxieenglishlisten.zip");
        if (file.exists()) {
            file.delete();
        }
        isCopying = false;
        // handler was created on the main thread, so message 1 is handled there even though it is
        // sent from the copy thread.
        handler.sendEmptyMessage(1);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only grantResults[0] is checked, which is WRITE_EXTERNAL_STORAGE, the first in the
            // request. On a grant the raw database is copied and unzipped on a worker thread, as
            // in onCreate, unless a copy is already running.
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!isCopying) {
                        isCopying = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                copyFilesFromRaw(context, R.raw.moxieenglishlisten, "moyelisten.db", DB_PATH);
                            }
                        }).start();
                    }
                } else {
                    // One repeat request is allowed after the first denial; further denials are
                    // only ignored.
                    if (permissionRetries < 1) {
                        permissionRetries++;
                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.INTERNET"}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                    }
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Returns true as soon as any network reports CONNECTED. A missing connectivity service, a
     * null array or an empty array all give false.
     */
    public static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info == null) {
                return false;
            } else {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Both versions are compared as floats. For example, server "2.1" against installed "2.0"
     * gives 2.1 > 2.0, so the method returns true; "1.10" parses as 1.1 and counts as lower than
     * "1.9". A null info, or text that does not parse (including the fallback from getVersion),
     * lands in the catch block and returns false.
     */
    private boolean isNeedUpdate() {
        try {
            float serverVersion = Float.parseFloat(info.getVersion());
            float installedVersion = Float.parseFloat(getVersion());
            if (serverVersion <= installedVersion) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The fallback text returned on NameNotFoundException is not a number, so isNeedUpdate treats
     * it as needing no update.
     */
    private String getVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "版本号未知";
        }
    }

    /**
     * The dialog is not cancelable, so the back key does not close it; only the two buttons do.
     * Confirming starts the download only when external storage is mounted, and otherwise shows a
     * failure toast.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("请升级APP至版本" + info.getVersion());
        builder.setMessage(info.getDescription());
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    downFile(info.getUrl());
                } else {
                    Toast.makeText(HomePage.this, "更新失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The progress dialog is shown on the main thread before the worker starts. The worker streams
     * the response into dataPath/englishlisten.apk. It sets the bar's maximum from the content
     * length and advances it after each chunk. On a protocol or IO error, the dialog is dismissed
     * and no install is attempted.
     */
    private void downFile(final String url) {
        pBar = new ProgressDialog(HomePage.this);
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pBar.setTitle("正在下载");
        pBar.setMessage("请稍候...");
        pBar.setProgress(0);
        pBar.setCanceledOnTouchOutside(false);
        pBar.show();
        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();

                HttpGet get = new HttpGet(url);
                HttpResponse response;
                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // getContentLength returns -1 when the server sends no length, so the bar's
                    // maximum is then -1.
                    int length = (int) entity.getContentLength();// 获取文件大小

                    pBar.setMax(length);// 设置进度条的总长度
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    File file = new File(dataPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    if (is != null) {
                        File apkFile = new File(dataPath, "englishlisten.apk");
                        fileOutputStream = new FileOutputStream(apkFile);

                        int count = 0;
                        // total is the running byte count. For example, chunks of 10000 and 2345
                        // bytes set the progress to 10000 and then to 12345.
                        int total = 0;
                        // 缓存
                        byte buf[] = new byte[10000];
                        // 写入到文件中
                        while ((count = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, count);
                            // 计算进度条的位置
                            total += count;
                            // 更新进度
                            pBar.setProgress(total);
                        }
                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    // down() posts to handler, so the dialog is cancelled and the installer
                    // started on the main thread rather than on this download thread.
                    down();

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    pBar.dismiss();
                } catch (IOException e) {
                    e.printStackTrace();
                    pBar.dismiss();
                }
            }
        }.start();
    }

    /**
     * A field initializer, so the handler is bound to the main thread's looper when the activity
     * is constructed. Message 0 carries the update check result and message 1 means the database
     * is ready. Any exception while handling either one is printed and swallowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0) {
                    if (isNeedUpdate()) {// 判断版本号是否需要更新
                        showUpdateDialog();// 显示更新对话框
                    }
                } else if (msg.what==1){
                    if (HomePage.isFree){
                        userLayout.setVisibility(View.GONE);
                    }else {
                        userLayout.setVisibility(View.VISIBLE);
                    }
                    context.getSharedPreferences("config", MODE_PRIVATE).getInt("dbversion", 0);
                    SharedPreferences.Editor mEditor = context.getSharedPreferences("config", MODE_PRIVATE).edit();
                    // The version is recorded only here, after extraction, so an interrupted copy
                    // leaves the old value and the next launch extracts again.
                    mEditor.putInt("dbversion", dbversion);
                    mEditor.commit();
                    loadingLayout.setVisibility(View.GONE);
                    manager = getSupportFragmentManager();
                    transaction = manager.beginTransaction();
                    // Message 1 can arrive more than once, from onCreate and again after a
                    // permission grant starts another copy. Each time, the content area is
                    // replaced with a new fragment.
                    recommendFragment = new ClassFragment("tuijian");
                    transaction.replace(R.id.fl_content, recommendFragment);
                    transaction.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Called from the download thread. Posting to handler runs the dialog cancel and the installer
     * launch on the main thread.
     */
    private void down() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pBar.cancel();
                update();
            }

        });
    }

    /**
     * The downloaded file must pass isSignedLikeThisApp, or it is deleted and a failure toast is
     * shown. On API 24 and above, a FileProvider content URI is used with a read grant; setFlags
     * there replaces any earlier flags. Older versions get a plain file URI and NEW_TASK.
     */
    void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File root = new File(dataPath, "englishlisten.apk");
        if (!isSignedLikeThisApp(root)) {
            root.delete();
            Toast.makeText(HomePage.this, "更新失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
            fileUri = FileProvider.getUriForFile(context,"com.calrirex.listen.fileProvider",root);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
        } else {
            fileUri = Uri.fromFile(root);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * The archive must carry this app's package name and a non-empty signature array. That array
     * must equal the installed one element by element, in the same order, as Arrays.equals
     * compares. Any exception, including an unreadable archive, yields false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) {
                return false;
            }
            return Arrays.equals(archiveSigs, installedSigs);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Kept per activity instance, so a recreated activity may ask again after a denial.
     */
    private int permissionRetries = 0;
    /**
     * The same code is passed by checkPermission and by the retry, and onRequestPermissionsResult
     * matches on it.
     */
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 123;
    private ChapterBean mChapterBean;
    /**
     * Updated from background threads in checkMp3 and downMp3, then read on the main thread to
     * refresh geren_text.
     */
    private int handledCount = 0;
    private int deletedCount = 0;
    private List<ChapterBean> mList = new ArrayList<>();
    private List<MenuBean> menuList = new ArrayList<>();
    /**
     * Pressing or moving plays the down animation and lifting plays the up animation. Returning
     * false leaves the event unconsumed, so the click listener still receives the tap.
     */
    private View.OnTouchListener listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_down));
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_up));
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_down));
            }
            return false;
        }
    };

    /**
     * Opens LearningListActivity and passes flag as an int extra named "flag".
     */
    private void start(int flag) {
        Intent mIntent = new Intent(context, LearningListActivity.class);
        mIntent.putExtra("flag", flag);
        startActivity(mIntent);
    }

    /**
     * Asks only when write access is not yet granted. The grant or denial arrives in
     * onRequestPermissionsResult under REQUEST_CODE_WRITE_EXTERNAL_STORAGE.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermission() {
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.INTERNET"}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Works on chapters whose newpath is "1", at most 100 per pass. A chapter whose mp3path
     * contains the given host is deleted, together with the first menu that has the same menuName.
     * Any other chapter is set to "2", so it drops out of the next query. After each pass, the
     * count is posted to geren_text and the method waits a second before calling itself, and it
     * also calls itself after an exception. The sleeps block the calling thread.
     */
    private void checkMp3(){
        File file=new File(HomePage.DB_PATH+"moxieenglishlisten.db");
        if (file.exists()){
            try {
                mList.clear();
                ChapterDao mChapterDao=DBController.getDaoSession("moxieenglishlisten.db").getChapterDao();
                // For example, with 250 matching rows the passes take 100, 100 and then 50, since
                // handled rows leave the query.
                mList=mChapterDao.queryBuilder().where(ChapterDao.Properties.newpath.eq("1")).limit(100).list();
                for (int i = 0; i <mList.size(); i++) {
                    // handledCount counts every row handled, deleted or updated, and is shown in
                    // geren_text on the main thread.
                    handledCount++;
                    mChapterBean=mList.get(i);
                    if (mChapterBean.getMp3path() != null&&mChapterBean.getMp3path().contains("oss.tatatimes.com")){
                        deletedCount++;
                        Log.e("kkk","de:"+deletedCount);
                        mChapterDao.delete(mChapterBean);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        MenuDao menuDao=DBController.getDaoSession("moxieenglishlisten.db").getMenuDao();
                        menuList=menuDao.queryBuilder().where(MenuDao.Properties.menuName.eq(mChapterBean.getMenuName())).limit(1).list();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        if (menuList.size()>0){
                            menuDao.delete(menuList.get(0));
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }else {
                        mChapterBean.setNewpath("2");
                        mChapterDao.update(mChapterBean);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        geren_text.setText(""+handledCount);
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                checkMp3();
            }catch (Exception e){
                e.printStackTrace();
                checkMp3();
            }
        }
    }
    /**
     * Runs on the calling thread, since it performs network and file work and sleeps. A successful
     * download is saved as dataPath/<id>.mp3, its chapter is marked newpath "1" and handledCount
     * is shown. Any failure instead deletes the chapter and the first menu with the same menuName,
     * pausing 500 ms between database calls.
     */
    private void downMp3(String url, final long id, final ChapterBean mChapterBean1, final ChapterDao mChapterDao) {
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            HttpResponse response;
            response = client.execute(get);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            FileOutputStream fileOutputStream = null;
            File file = new File(dataPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (is != null) {
                // Names the file after the id argument, so the same id always overwrites the same
                // mp3.
                File mp3File = new File(dataPath, id + ".mp3");
                fileOutputStream = new FileOutputStream(mp3File);
                int ch = 0;
                byte[] buffer = new byte[10000];
                while ((ch = is.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, ch);
                }
            }
            fileOutputStream.flush();
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            mChapterBean1.setNewpath("1");
            mChapterDao.update(mChapterBean1);
            Thread.sleep(500);
            handledCount++;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    geren_text.setText(""+handledCount);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mChapterDao.delete(mChapterBean1);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            MenuDao menuDao=DBController.getDaoSession("moxieenglishlisten.db").getMenuDao();
            menuList=menuDao.queryBuilder().where(MenuDao.Properties.menuName.eq(mChapterBean1.getMenuName())).limit(1).list();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (menuList.size()>0){
                menuDao.delete(menuList.get(0));
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

}
