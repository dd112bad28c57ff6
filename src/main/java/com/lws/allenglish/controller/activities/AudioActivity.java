/*
 * Plays one reading's audio beside its text and translates words the user taps. onCreate fills the
 * views from the extras and makes the word look-up model only when a network is present. It then
 * starts streaming through the MediaPlayer held by BaseApplication and starts a once-a-second task
 * that moves the seek bar. Playback begins when preparation ends and starts again each time it
 * completes, and the play button toggles between pause and play through isPlaying. onDestroy stops
 * the seek-bar task and resets the shared player, so the next screen finds it idle.
 */
package com.lws.allenglish.controller.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrirex.listen.BaseApplication;
import com.calrirex.listen.R;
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

import java.io.IOException;
import java.util.List;

/**
 * One reading with its audio: the "BEAN" extra gives title, HTML content and mediaUrl,
 * "BILINGUAL_READING_TAG" and "TABLE_NAME" where it comes from (menu and category). The audio
 * streams from mediaUrl through BaseApplication.mediaPlayer; a tapped word is looked up and shown
 * in a popup.
 */
public class AudioActivity extends Activity implements View.OnClickListener {
    /**
     * Shared with the rest of the app through BaseApplication, so this screen resets it before use
     * and again on exit instead of releasing it.
     */
    private MediaPlayer mediaPlayer = BaseApplication.mediaPlayer;
    private ImageButton play_stop;
    private SeekBar playSeekBar;
    private TextView loadingText;
    private ProgressBar progressBar;
    /**
     * True after start has been called with no pause since; progressTask and the play button both
     * read it.
     */
    private boolean isPlaying = false;
    private PlayAudio playAudio;
    private BaseLearningModel baseLearningModel;
    private Handler mHandler = new Handler();
    /** Moves the seek bar with the playback once a second. */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (isPlaying) {
                playSeekBar.setProgress(mediaPlayer.getCurrentPosition());
            }
            // Re-posts itself whatever isPlaying is, so it keeps running until onDestroy removes
            // it.
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        LeanCloudApiBean.ResultsEntity bean =
                (LeanCloudApiBean.ResultsEntity) getIntent().getSerializableExtra("BEAN");
        ((TextView) findViewById(R.id.title)).setText(bean.title);
        ((TextView) findViewById(R.id.audio_from)).setText(getIntent().getStringExtra("TABLE_NAME")
                + " / " + getIntent().getStringExtra("BILINGUAL_READING_TAG"));
        findViewById(R.id.left).setOnClickListener(this);
        playAudio = new PlayAudio();
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadingText = (TextView) findViewById(R.id.loading);
        GetWordTextView contentText = (GetWordTextView) findViewById(R.id.content);
        // Image tags go through CommonUtils.replaceImgTag before Html.fromHtml turns the HTML into
        // styled text.
        contentText.setText(Html.fromHtml(CommonUtils.replaceImgTag(bean.content)));
        contentText.setOnWordClickListener(new GetWordTextView.OnWordClickListener() {
            @Override
            public void onClick(String word) {
                // Without a network the look-up model is not made, so taps do nothing.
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
        playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only when the finger lifts, using the bar's value, which is in
                // milliseconds because setMax was given the duration.
                mediaPlayer.seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        // Checked once at start; if the network comes back later, taps still do nothing.
        if (!NetWorkUtils.getNetworkTypeName(BaseApplication.getInstance()).equals("disconnect")) {
            baseLearningModel = new BaseLearningModelImpl(this, new CustomOnBaseLearningListener());
        }
        initMediaPlayer(bean.mediaUrl);
        mHandler.postDelayed(progressTask, 1000);
        Toast.makeText(this, "点击单词可以翻译成中文！", Toast.LENGTH_LONG).show();
    }

    /** Streams the audio; it starts once prepared and starts over when it ends. */
    private void initMediaPlayer(String url) {
        try {
            // reset returns the shared player to the idle state that setDataSource requires,
            // whatever state the previous screen left it in.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    loadingText.setText("加载完成");
                    // getDuration is in milliseconds, so a 90-second track gives a bar from 0 to
                    // 90000, which progressTask then fills from getCurrentPosition.
                    playSeekBar.setMax(mp.getDuration());
                    play_stop.setEnabled(true);
                    play();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restarting here makes the reading loop until the user pauses it.
                    play();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    loadingText.setText("加载失败");
                    // Returning true marks the error as handled, so the completion listener is not
                    // called and the audio does not restart.
                    return true;
                }
            });
            // Preparing asynchronously keeps the network stream off the main thread; onPrepared
            // then starts playback.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // If setDataSource throws, preparation never starts and only the failure text shows.
            loadingText.setText("加载失败");
        }
    }

    private void play() {
        isPlaying = true;
        mediaPlayer.start();
        play_stop.setBackgroundResource(R.mipmap.play_stop);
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
                    play();
                }
                break;
            case R.id.left:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The task is removed first so that it does not read the player after the player is reset.
        mHandler.removeCallbacks(progressTask);
        isPlaying = false;
        mediaPlayer.reset();
        // Calls killTTS on the PlayAudio that is handed to each popup.
        playAudio.killTTS();
    }

    private class CustomOnBaseLearningListener implements OnBaseLearningListener {

        @Override
        public void onGetLeanCloudSuccess(List<LeanCloudApiBean.ResultsEntity> resultsEntities) {

        }

        @Override
        public void onGetBaseWordSuccess(BaseWord baseWord) {
            // The spinner shown by a word tap is hidden on both success and error.
            progressBar.setVisibility(View.GONE);
            BasicExplainPopupWindow word = new BasicExplainPopupWindow(AudioActivity.this, baseWord, playAudio);
            word.showAtLocation(playSeekBar, Gravity.BOTTOM, 0, 0);
        }

        @Override
        public void onGetBaseWordError() {
            progressBar.setVisibility(View.GONE);
        }
    }
}
