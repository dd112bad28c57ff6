/*
 * Shows one chapter's text and plays its audio, downloading the audio first if no local copy
 * exists, and translates words the user taps. onCreate wires the views, the per-second seek bar
 * timer, the main-thread handler and the download callback, then calls initData. initData queries
 * the chapter on a background thread and posts message 0 to the handler. The handler renders the
 * text and either loads the local audio or starts a download whose onFinish loads it. Playback
 * state is kept in isPlaying and isEnd, shared by the click handler, the completion listener, the
 * timer task and onDestroy.
 */
package com.calrirex.listen;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lws.allenglish.bean.BaseWord;
import com.lws.allenglish.bean.LeanCloudApiBean;
import com.lws.allenglish.model.BaseLearningModel;
import com.lws.allenglish.model.OnBaseLearningListener;
import com.lws.allenglish.model.impl.BaseLearningModelImpl;
import com.lws.allenglish.util.CommonUtils;
import com.lws.allenglish.util.PlayAudio;
import com.lws.allenglish.util.common.NetWorkUtils;
import com.lws.allenglish.view.BasicExplainPopupWindow;
import com.lws.allenglish.view.GetWordTextView;
import com.calrirex.downloader.DownloadCallback;
import com.calrirex.downloader.DownloadRecord;
import com.calrirex.downloader.DownloadRequest;
import com.calrirex.downloader.DownloadUtil;
import com.calrirex.greendao.ChapterBean;
import com.calrirex.greendao.ChapterDao;
import com.calrirex.greendao.DBController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放页面
 */
public class ListenActivity extends Activity implements View.OnClickListener {
    private Context mcontext;
    private List<ChapterBean> mList = new ArrayList<>();
    private Handler mHandler;
    /**
     * Player held in a static field of BaseApplication, so it outlives this activity; onDestroy
     * only pauses it and never releases it.
     */
    private MediaPlayer mediaPlayer = BaseApplication.mediaPlayer;
    private ImageButton play_stop;
    private SeekBar playSeekBar;
    /**
     * Decides whether the play/stop button pauses or starts; it is flipped by onClick, set in
     * initMediaPlayer and the completion listener, and cleared in onDestroy.
     */
    private boolean isPlaying = false;  //是否在播放
    /**
     * While true, the timer task stops moving the seek bar; the completion listener sets it only
     * briefly, and onDestroy sets it after pausing.
     */
    private boolean isEnd = false;  //是否播放完
    private GetWordTextView contentWebView;
    private Timer timer;
    private String title;  //章节标题名
    private ImageView left;
    private TextView titleText;
    private PlayAudio playAudio;
    /**
     * Exact style text that is stripped from each chapter's stored content before the content goes
     * to Html.fromHtml; only a verbatim match is removed.
     */
    private String bodyString =
            "body{font-size:14;padding:20px;color:#444444;line-height:30px;} .china{font-size:14;" +
                    "\tcolor:#aaaaaa;} .english{font-size:14;\tcolor:#212121;}";
    private ProgressBar progressBar;
    private TextView loadingText;
    /**
     * Runs on the Timer thread once a second, after a one-second delay, copying the player
     * position in milliseconds into the seek bar.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            int position = mediaPlayer.getCurrentPosition();
            if (mediaPlayer != null && !isEnd) {
                playSeekBar.setProgress(position);
            }
        }
    };
    /**
     * Stays null when the device had no network during onCreate, and the word-click listener
     * checks for that before any lookup.
     */
    private BaseLearningModel baseLearningModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen);
        // Chapter title from the launching intent; it labels the page and is also the key of the
        // database query in initData.
        title = getIntent().getStringExtra("title");
        mcontext = this;
        playAudio = new PlayAudio();
        contentWebView = (GetWordTextView) findViewById(R.id.content);
        // A tapped word shows the spinner and asks the learning model for details; the answer
        // arrives in CustomOnBaseLearningListener, which hides the spinner again.
        contentWebView.setOnWordClickListener(new GetWordTextView.OnWordClickListener() {
            @Override
            public void onClick(String word) {
                //没有网络时翻译模块未初始化
                if (baseLearningModel == null) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                baseLearningModel.getDetailedWord(1, word);
            }
        });
        play_stop = (ImageButton) findViewById(R.id.play_stop);
        play_stop.setOnClickListener(this);
        playSeekBar = (SeekBar) findViewById(R.id.play_seekbar);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadingText = (TextView) findViewById(R.id.loading);
        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(title);
        left = (ImageView) findViewById(R.id.left);
        left.setOnClickListener(this);

        playSeekBar.setProgress(0);
        //如果存储音频的文件夹不存在就生成
        File dataDir = new File(HomePage.dataPath);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        // Daemon timer, so it cannot keep the process alive; onDestroy cancels it.
        timer = new Timer(true);
        timer.schedule(task, 1000, 1000);

        // Seeks only when the user lifts the finger, so dragging does not seek on every step; the
        // bar's values are player positions in milliseconds.
        playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int position = seekBar.getProgress();
                mediaPlayer.seekTo(position);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // Created on the main thread before initData runs, so the query thread can post message 0
        // here and all view changes happen on the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    if (mList != null && mList.size() > 0) {
                        // Only the first row of the query result is used; because the query orders
                        // by id descending, this is the matching chapter with the highest id.
                        String body = mList.get(0).getContent().replace(bodyString, "");
                        contentWebView.setText(Html.fromHtml(CommonUtils.replaceImgTag(body)));

                        // Local audio path is the data directory plus the last segment of the
                        // remote path; for example, a remote path ending in "audio/ch1.mp3" maps
                        // to dataPath + "ch1.mp3".
                        File file = new File(HomePage.dataPath + getFileName(mList.get(0).getMp3path()));
                        if (!file.exists()) {  //如果不存在
                            loadingText.setVisibility(View.VISIBLE);
                            // Play and seek stay disabled until the download callback's onFinish
                            // loads the audio.
                            play_stop.setEnabled(false);
                            playSeekBar.setEnabled(false);
                            final DownloadRequest request = DownloadRequest.newBuilder()
                                    .downloadUrl(mList.get(0).getMp3path())  //远程路径
                                    .downloadName(getFileName(mList.get(0).getMp3path()))  //文件名
                                    .downloadDir(HomePage.dataPath)  //下载到本地后的目录
                                    .build();

                            // enqueue is called from a new worker thread rather than from the
                            // handler; the result comes back through the callback registered in
                            // onCreate.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    DownloadUtil.get().enqueue(request);
                                }
                            }).start();
                        } else {
                            loadingText.setText("加载完成");
                            play_stop.setEnabled(true);
                            playSeekBar.setEnabled(true);
                            // The file already exists, so no download is needed and playback
                            // starts at once.
                            initMediaPlayer(HomePage.dataPath + getFileName(mList.get(0).getMp3path()));   //加载音频
                        }
                    }
                } else if (msg.what == 1) {
                    playSeekBar.setProgress(msg.arg1);
                }
            }
        };

        // Registered before initData starts the query, so the callback is in place before any
        // download can be enqueued.
        DownloadUtil.get().init(this);
        DownloadUtil.get().registerListener(this, new DownloadCallback() {
            @Override
            public void onNewTaskAdd(DownloadRecord downloadRecord) {

            }

            @Override
            public void onStart(DownloadRecord downloadRecord) {

            }

            @Override
            public void onProgress(DownloadRecord downloadRecord) {

            }

            @Override
            public void onPaused(DownloadRecord downloadRecord) {

            }

            @Override
            public void onFinish(DownloadRecord downloadRecord) {
                loadingText.setText("加载完成");
                play_stop.setEnabled(true);
                playSeekBar.setEnabled(true);
                initMediaPlayer(HomePage.dataPath + getFileName(mList.get(0).getMp3path()));   //加载音频
            }

            @Override
            public void onFailed(DownloadRecord downloadRecord, String s) {
                // Play and seek stay disabled, so the page only shows the failure text.
                loadingText.setText("加载失败");
            }

            @Override
            public void onResume(DownloadRecord downloadRecord) {

            }

            @Override
            public void onReEnqueue(DownloadRecord downloadRecord) {

            }
        });

        //如果没有网络，不需要初始化翻译模块
        if (!NetWorkUtils.getNetworkTypeName(BaseApplication.getInstance()).equals("disconnect")) {
            // Created only when the network type name is not "disconnect".
            baseLearningModel = new BaseLearningModelImpl(this, new CustomOnBaseLearningListener());
        }
        // Runs last, after the handler and download callback exist.
        initData();
        Toast.makeText(this, "点击单词可以翻译成中文！", Toast.LENGTH_LONG).show();
    }



    //加载音频
    private void initMediaPlayer(String path) {
        // A missing file leaves the player and buttons as they are, with no message.
        if (new File(path).exists()) {
            try {
                // reset returns the shared player to idle so a new data source can be set whatever
                // state it was in; prepare then loads the file synchronously on the UI thread.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();//进入prepared状态，准备播放
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        playSeekBar.setMax(mp.getDuration());
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // Once a track finishes, this handler starts it again, so the chapter repeats
                    // until the user pauses it.
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isPlaying = false;
                        isEnd = true;
                        play_stop.setBackgroundResource(R.mipmap.play_start);
                        isPlaying = true;
                        mediaPlayer.start();
                        isEnd = false;
                        play_stop.setBackgroundResource(R.mipmap.play_stop);
                    }
                });
                // Starts playback as soon as loading succeeds and shows the stop icon.
                play_stop.setBackgroundResource(R.mipmap.play_stop);
                mediaPlayer.start();
                isPlaying = true;

            } catch (IOException e) {
                // A load failure disables play and seek and shows the failure text.
                Log.i("ListenActivity", "err:" + e);
                e.printStackTrace();
                loadingText.setText("加载失败");
                play_stop.setEnabled(false);
                playSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * 返回文件的文件名
     */
    private String getFileName(String pathandname) {
        // Returns the text after the last "/", for example "ch1.mp3" from "a/b/ch1.mp3", or null
        // when the path contains no "/".
        int start = pathandname.lastIndexOf("/");
        if (start != -1) {
            return pathandname.substring(start + 1, pathandname.length());
        } else {
            return null;
        }
    }

    public void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Queries only when the database file exists and HomePage is not still copying it;
                // otherwise no message is sent and the page shows no text or audio.
                if (new File(HomePage.DB_PATH + "moxieenglishlisten.db").exists() &&
                        !HomePage.isCopying) {  //如果数据库已经存在，并且也加载完了就开始查询
                    try {
                        //查询数据
                        ChapterDao chapterDao = DBController.getDaoSession("moxieenglishlisten.db").getChapterDao();
                        // Chapters whose title equals the intent title, newest id first; mList is
                        // replaced on this worker thread before message 0 is posted.
                        mList = chapterDao.queryBuilder().where(ChapterDao.Properties.title.eq(title)).orderDesc(ChapterDao.Properties.id).list();
                        mHandler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        isPlaying = false;
        mediaPlayer.pause();
        play_stop.setBackgroundResource(R.mipmap.play_start);
        isEnd = true;
        playAudio.killTTS();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_stop:
                if (isPlaying) {
                    isPlaying = false;
                    mediaPlayer.pause();
                    play_stop.setBackgroundResource(R.mipmap.play_start);
                } else {
                    isPlaying = true;
                    mediaPlayer.start();
                    isEnd = false;
                    play_stop.setBackgroundResource(R.mipmap.play_stop);
                }
                break;
            case R.id.left:
                finish();
                break;
        }
    }

    /**
     * Receives the learning model's results; only the word result and word error are handled, and
     * the LeanCloud result is ignored.
     */
    private class CustomOnBaseLearningListener implements OnBaseLearningListener {

        @Override
        public void onGetLeanCloudSuccess(List<LeanCloudApiBean.ResultsEntity> resultsEntities) {

        }

        @Override
        public void onGetBaseWordSuccess(BaseWord baseWord) {
            progressBar.setVisibility(View.GONE);
            BasicExplainPopupWindow word = new
                    BasicExplainPopupWindow(ListenActivity.this, baseWord, playAudio);
            // Popup is anchored to the seek bar's window at the bottom edge with no offset; it
            // gets playAudio, so text-to-speech is shared with this activity.
            word.showAtLocation(playSeekBar, Gravity.BOTTOM, 0, 0);
        }

        @Override
        public void onGetBaseWordError() {
            progressBar.setVisibility(View.GONE);
        }
    }
}
