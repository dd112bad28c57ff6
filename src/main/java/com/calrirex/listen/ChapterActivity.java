/*
 * Lists the chapters of one menu, named by the "menuName" intent extra, from a local greenDAO
 * database, and opens a tapped chapter in AudioActivity. Queries run on new background threads and
 * report back through mHandler. Message 0 replaces mList, the adapter's data. Message 1 reads
 * mListChapterBean to build the entity AudioActivity receives. initData runs from onCreate once
 * the adapter and handler exist, and getContentData runs on each permitted row tap.
 */
package com.calrirex.listen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appuadate.GetServerUrl;
import com.lws.allenglish.bean.LeanCloudApiBean;
import com.lws.allenglish.controller.activities.AudioActivity;
import com.calrirex.greendao.ChapterBean;
import com.calrirex.greendao.ChapterDao;
import com.calrirex.greendao.DBController;
import com.calrirex.greendao.DaoSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChapterActivity extends Activity implements View.OnClickListener {
    private TextView title;
    private ImageView left;
    private String menuName;
    private List<ChapterBean> mList = new ArrayList<ChapterBean>();
    private Context mcontext;
    private Handler mHandler;
    private ListView chapterListView;
    private MyAdapter adapter;
    /**
     * This style block is stripped from stored chapter content by handler message 1; the match is
     * on exact text, so any stored variation stays in the content.
     */
    private String bodyString="body{font-size:\u0031\u0034;padding:\u0032\u0030px;color:#\u0034\u0034\u0034\u0034\u0034\u0034;line-height:\u0033\u0030px;} .china{font-size:\u0031\u0034;\tcolor:#\u0061\u0061\u0061\u0061\u0061\u0061;} .english{font-size:\u0031\u0034;\tcolor:#\u0032\u0031\u0032\u0031\u0032\u0031;}";
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 123;
    private  int permissionRetries=0;
    /**
     * Holds the result of the title query in getContentData; it is written on the worker thread
     * and read by handler message 1, which uses only the first, highest-id entry.
     */
    private List<ChapterBean> mListChapterBean=new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);
        menuName = getIntent().getStringExtra("menuName");
        title = (TextView) findViewById(R.id.title);
        title.setText(menuName);
        left = (ImageView) findViewById(R.id.left);
        left.setOnClickListener(this);
        mcontext = this;
        chapterListView = (ListView) findViewById(R.id.chapter_list);
        adapter = new MyAdapter(mcontext);
        chapterListView.setAdapter(adapter);
        // The handler is created before initData, so the loading thread always has a target. It is
        // bound to the main thread's looper, so mList and the adapter change only there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 0 comes from initData; a null obj, sent after a query failure, keeps the
                // current list and only refreshes it.
                if (msg.what == 0) {
                    if (msg.obj != null) {
                        mList = (List<ChapterBean>) msg.obj;
                    }
                    adapter.notifyDataSetChanged();
                }else if (msg.what == 1){
                    // Message 1 builds the entity for AudioActivity from the first chapter matched
                    // by title.
                    LeanCloudApiBean.ResultsEntity mResultsEntity =new LeanCloudApiBean.ResultsEntity();
                    String mContentString=mListChapterBean.get(0).getContent().replace(bodyString,"");
                    // Drops the literal word false before closing p and span tags, then replaces
                    // four fixed two-character sequences with spaces.
                    String mReplaceString=mContentString.replace("false</p>","</p>");
                    mReplaceString=mReplaceString.replace("false</span>","</span>");
                    mReplaceString=mReplaceString.replace("\u951b\u5ce9"," ");
                    mReplaceString=mReplaceString.replace("\u9225\u64e8"," ");
                    mReplaceString=mReplaceString.replace("\u951b\u70ee"," ");
                    mReplaceString=mReplaceString.replace("\u9225\u650d"," ");
                    mResultsEntity.content=mReplaceString;
                    mResultsEntity.title=mListChapterBean.get(0).getTitle();
                    // With HomePage.isNewMp3 the audio URL is built from the server base and the
                    // chapter id, so id 57 gives base + "/mp3/57.mp3"; otherwise the stored mp3
                    // path is used unchanged.
                    if (HomePage.isNewMp3){
                        mResultsEntity.mediaUrl=GetServerUrl.getUrl()+"/mp3/"+mListChapterBean.get(0).getId()+".mp3";
                    }else {
                        mResultsEntity.mediaUrl=mListChapterBean.get(0).getMp3path();
                    }

                    Intent intent = new Intent();
                    // The entity travels as an intent extra, so LeanCloudApiBean.ResultsEntity
                    // must be Serializable or Parcelable for this call to compile.
                    intent.putExtra("BEAN", mResultsEntity);
                    intent.putExtra("BILINGUAL_READING_TAG", mListChapterBean.get(0).getMenuName());
                    intent.putExtra("TABLE_NAME", mListChapterBean.get(0).getTypeName());
                    intent.setClass(mcontext, AudioActivity.class);
                    startActivity(intent);

                }
            }
        };
        initData();

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Only the exact stored value "是" counts as vip; a missing key falls back to "否" and reads as
     * not vip.
     */
    private boolean getIsVip() {
        new HashMap<String, Object>();
        boolean isvip = false;
        SharedPreferences sp = mcontext.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        String val = sp.getString("isVip", "否");
        if (val.equals("是")) {
            isvip = true;
        } else {
            isvip = false;
        }

        return isvip;
    }

    public void initData() {

        // The query runs off the main thread. If the database file is absent no message is posted,
        // and the list stays empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File f = new File(HomePage.DB_PATH+ "moxieenglishlisten.db");
                if (f.exists()) {
                    try {
                        DaoSession mDaoSession = DBController.getDaoSession("moxieenglishlisten.db");
                        ChapterDao mChapterDao = mDaoSession.getChapterDao();
                        // Newest ids come first. Message 0 carries the list, which replaces the
                        // adapter's on the main thread before it is drawn.
                        mHandler.obtainMessage(0, mChapterDao.queryBuilder().where(ChapterDao.Properties.menuName.eq(menuName)).orderDesc(ChapterDao.Properties.id).list()).sendToTarget();
                    } catch (Exception e) {
                        // On any query error an empty message is sent, so the handler only redraws
                        // the list it already has.
                        mHandler.sendEmptyMessage(0);
                    }
                }
            }
        }).start();

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermission()  {
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionCheck = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Below M permissionCheck stays PERMISSION_GRANTED, so nothing is requested.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
            }

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {

                // A grant reloads the list. A denial asks again only once, counted by permissionRetries.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    initData();

                } else {

                    // ask once more before giving up
                    if (permissionRetries<1){
                        permissionRetries++;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                        }
                    }

                }
                break;
            }
            default:
                // Other request codes get the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    /**
     * Looks up chapters by exact title on a worker thread. The field is assigned before message 1
     * is sent, so the handler reads the new result.
     */
    public void getContentData(final String contentName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skipped while HomePage.isCopying is set. Then, or on an exception (logged), no
                // message is sent and the tap does nothing.
                if (new File(HomePage.DB_PATH + "moxieenglishlisten.db").exists() && !HomePage.isCopying) {
                    try {
                        DaoSession mDaoSession = DBController.getDaoSession("moxieenglishlisten.db");
                        ChapterDao mChapterDao = mDaoSession.getChapterDao();
                        mListChapterBean = mChapterDao.queryBuilder().where(ChapterDao.Properties.title.eq(contentName)).orderDesc(ChapterDao.Properties.id).list();
                        mHandler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Holds the child views of one row and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    class ViewHolder {

        TextView title;
        TextView isVip;
        RelativeLayout chapter_item_layout;


    }
    /**
     * Reads the outer mList on every call, so reassigning mList in the handler and then calling
     * notifyDataSetChanged is enough to show new data.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Bitmap mBitmap;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {

            return mList.size();
        }

        @Override
        public Object getItem(int position) {

            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The row position doubles as the id; the adapter keeps no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ChapterBean bean = mList.get(position);
            final ViewHolder holder;
            // A new row is inflated only when none is offered for reuse; otherwise the holder
            // saved in its tag is used again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.chapter_list_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.chapter_title);
                holder.isVip = (TextView) convertView.findViewById(R.id.is_vip);
                holder.chapter_item_layout= (RelativeLayout) convertView.findViewById(R.id.chapter_item_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            holder.title.setText(bean.getTitle());
            // Rows 0 and 1 are labelled "免费", the rest "vip". With isFree every label is blank.
            // This matches the position >= 2 gate in setClick.
            if (position>1){
                if (HomePage.isFree){
                    holder.isVip.setText("");
                }else {
                    holder.isVip.setText("vip");
                }
            }else {
                if (HomePage.isFree){
                    holder.isVip.setText("");
                }else {
                    holder.isVip.setText("免费");
                }
            }

            // The listener is set again on every bind; without that, a recycled row would keep the
            // listener and position of the row it showed before.
            setClick(convertView, holder, position);

            return convertView;
        }
 private void setClick(View view, final ViewHolder holder, final int position) {
     // The bean and position are captured when the row is bound, so a tap acts on what the row
     // showed when it was last drawn.
     final ChapterBean chapterBean = mList.get(position);
     holder.chapter_item_layout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             // Rows from index 2 on are gated for non-vip users. Without HomePage.isFree they open
             // UserActivity and stop. A vip user, free mode, or either of the first two rows loads
             // the chapter. For example, a non-vip tap on row 3 with isFree false opens
             // UserActivity.
             if (!getIsVip() && position>=2){
                 if (!HomePage.isFree){
                     Intent intent1 = new Intent();
                     intent1.setClass(mcontext, UserActivity.class);
                     startActivity(intent1);
                     return;
                 }else {
                     getContentData(chapterBean.getTitle());
                 }
             }else {
                 getContentData(chapterBean.getTitle());
             }


         }
     });
        }
        }
}
