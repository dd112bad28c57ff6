/*
 * Hosts the book section's main screen: a four-page ViewPager with a tab strip, plus a row of
 * layouts that each open another activity when clicked. onCreate first sets DATABASE_PATH under
 * the app's private files directory, then builds the views and starts a background thread that
 * copies two raw resources into that folder. On Android M and later it also requests
 * external-storage write permission, then opens the dictionary database and runs the reflection
 * step in closeAndroidPDialog. The pager adapter creates each page fragment once and keeps it in a
 * field of this activity, and onRequestPermissionsResult asks again once if the first request is
 * refused.
 */
package com.bratalix.englishbook;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.appuadate.UpdateInfo;
import com.lws.allenglish.controller.activities.BookmarkActivity;
import com.lws.allenglish.controller.activities.LearningListActivity;
import com.lws.allenglish.controller.activities.SearchWordActivity;
import com.lws.allenglish.controller.activities.TrandslationActivity;
import com.lws.allenglish.database.DictionaryDatabaseManager;
import com.calrirex.listen.AboutMeActivity;
import com.calrirex.listen.HomePage;
import com.calrirex.listen.R;
import com.calrirex.listen.UserActivity;
import com.astuetz.PagerSlidingTabStrip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainActivityBook extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "MainActivityBooK";
    private UpdateInfo info;

    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private DisplayMetrics dm;
    private LinearLayout userLayout;
    private LinearLayout feedbackLayout;
    private LinearLayout wordLayout;
    private LinearLayout translateLayout;
    private ProgressDialog pBar;
    private LinearLayout markLayout;
    /**
     * Page titles in tab order; the adapter takes its page count from this array's length, so it
     * must keep four entries to match the four cases in MyAdapter.getItem.
     */
    private String[] titles = {"\u4e66\u67b6", "\u7545\u9500", "\u63a8\u8350", "\u641c\u7d22"};
    private LinearLayout layout_yinsi;
    /**
     * Folder under the app's files directory where CopyBookThread writes its copies; it is set at
     * the start of onCreate, before the thread that reads it is started.
     */
    public static String DATABASE_PATH;
    /**
     * Request code that ties the requests made in checkPermission and onRequestPermissionsResult
     * to the branch that handles their answer.
     */
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 123;

    /**是否为免费版本**/
    public static boolean isFree=true;


    /**
     * Page fragments cached by MyAdapter.getItem; each stays null until its page is first asked
     * for.
     */
    private HomeLocalFragment shelfFragment;
    SearchFragmentABook searchFragment;
    private ClassFragmentCBook bestsellerFragment;
    private ClassFragmentDBook recommendFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before CopyBookThread starts, since copybook builds every path from
        // DATABASE_PATH.
        DATABASE_PATH = getApplicationContext().getFilesDir().getAbsolutePath() + "/kessssenglishbook";
        initView();
        // The copy runs off the main thread, so onCreate goes on while the files may still be
        // being written.
        new CopyBookThread().start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }
        DictionaryDatabaseManager.openDatabase(this);
        closeAndroidPDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this activity shows the first tab again, whatever page was open before.
        pager.setCurrentItem(0);
    }

    private void initView() {
        setContentView(R.layout.activity_home_book);
        dm = getResources().getDisplayMetrics();

        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        // The tab strip is bound only after the adapter is set, because it reads the pages and
        // their titles from the pager's adapter.
        pager.setAdapter(new MyAdapter(getSupportFragmentManager(), titles));

        tabs.setViewPager(pager);

        userLayout = (LinearLayout) findViewById(R.id.layout_me);
        feedbackLayout = (LinearLayout) findViewById(R.id.layout_feedback);
        wordLayout = (LinearLayout) findViewById(R.id.layout_word);
        translateLayout = (LinearLayout) findViewById(R.id.layout_translate);
        markLayout = (LinearLayout) findViewById(R.id.layout_mark);
        layout_yinsi = (LinearLayout) findViewById(R.id.layout_yinsi);
        // Every entry layout routes to onClick below, which picks the target activity by view id.
        markLayout.setOnClickListener(this);
        userLayout.setOnClickListener(this);
        layout_yinsi.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        wordLayout.setOnClickListener(this);
        translateLayout.setOnClickListener(this);
        // The user entry follows HomePage.isFree: it is hidden while that flag is true.
        if (HomePage.isFree) {
            userLayout.setVisibility(View.GONE);
        }else{
            userLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Pager adapter that names pages from the given titles and builds their fragments lazily into
     * the outer activity's fields.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        String[] _titles;

        public MyAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            _titles = titles;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return _titles[position];
        }

        @Override
        public int getCount() {
            return _titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is created once and kept in a field, so repeated calls return the same
            // instance.
            switch (position) {
                //本地
                case 0:
                    if (shelfFragment == null)
                        shelfFragment = new HomeLocalFragment();
                    return shelfFragment;
                case 1:
                    if (bestsellerFragment == null)
                        bestsellerFragment = new ClassFragmentCBook();
                    return bestsellerFragment;
                //精品
                case 2:
                    if (recommendFragment == null)
                        recommendFragment = new ClassFragmentDBook();
                    return recommendFragment;
                case 3:
                    if (searchFragment == null)
                        searchFragment = new SearchFragmentABook();
                    return searchFragment;
            }
            // Reached only for a position outside 0 to 3, which getCount does not produce while
            // titles has four entries.
            return null;
        }


    }


    /**
     * Copies the bundled text file and then the cover image into DATABASE_PATH on its own thread;
     * copybook skips any file that already exists there.
     */
    class CopyBookThread extends Thread {
        @Override
        public void run() {
            super.run();
            copybook("txtbook.txt");
            copybook("jpgbook.jpg");
        }
    }

    /**
     * Two reflective steps, each in its own try so a failure in the first does not stop the
     * second. The first looks up the String constructor of PackageParser$Package and makes it
     * accessible. The second gets the current ActivityThread and sets its mHiddenApiWarningShown
     * field to true. Any exception, such as a class or member being absent on a given Android
     * version, is only printed.
     */
    private void closeAndroidPDialog() {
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
     * Copies one raw resource into DATABASE_PATH under the given name, but only when no file of
     * that name exists yet; the name selects the resource, and only txtbook.txt and jpgbook.jpg
     * have a source. For example, copybook("txtbook.txt") writes R.raw.txtbook to DATABASE_PATH +
     * "/txtbook.txt".
     */
    private void copybook(String name) {
        String fileName = DATABASE_PATH + "/" + name;
        Log.d(TAG, fileName);
        File databaseFolder = new File(DATABASE_PATH);
        // mkdir creates only the last folder, which is enough because getFilesDir has already made
        // the directory above it.
        if (!databaseFolder.exists())
            databaseFolder.mkdir();
        File file = new File(fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            InputStream inputStream = null;
            if (name.equals("txtbook.txt")) {
                inputStream = getResources().openRawResource(R.raw.txtbook);
            } else if (name.equals("jpgbook.jpg")) {
                inputStream = getResources().openRawResource(R.raw.jpgbook);
            }
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(fileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Copies in 8 KB chunks until read returns -1 at the end of the stream; a short read
            // just writes fewer bytes.
            byte[] buffer = new byte[8192];
            int count = 0;
            try {
                while ((count = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A part copy is not kept, so the next start copies the file again.
                file.delete();
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent is built per click and given a target only in the matching case; a click on
        // any other view starts nothing.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.layout_me:
                intent.setClass(this, UserActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_yinsi:
                intent.setClass(this, ClassActivityBook.class);
                startActivity(intent);
                break;
            case R.id.layout_feedback:
                intent.setClass(this, AboutMeActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_word:
                intent.setClass(this, SearchWordActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_translate:
                intent.setClass(this, TrandslationActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_mark:
                startActivity(new Intent(this, BookmarkActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 开始学习
     */
    private void start(int flag) {
        Intent intent = new Intent(this, LearningListActivity.class);
        intent.putExtra("flag", flag);
        startActivity(intent);
    }


    /**
     * 检查权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission() {
        // Starts as granted so that, below Android M, the check passes and nothing is requested.
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionCheck = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Asks only when the write permission is missing; the answer arrives in
        // onRequestPermissionsResult with the same request code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Counts repeated requests for this activity instance; with the limit of 1 below, the user is
     * asked at most twice: the first request from checkPermission plus one retry.
     */
    private int permissionRetries = 0;
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults, which Android delivers when a request is interrupted, is
                // treated the same as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //有权限
                } else {
                    // ask once more after the first refusal
                    if (permissionRetries < 1) {
                        permissionRetries = permissionRetries + 1;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                        }
                    }
                }
                return;
            }
            default:
                // Results for any other request code go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
