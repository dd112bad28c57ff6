/*
 * Looks up one typed word and shows the answer in a popup anchored at the bottom of the screen.
 * onClick checks the trimmed input, shows the spinner and asks BaseLearningModelImpl for the word.
 * The answer comes back through CustomOnBaseLearningListener, which hides the spinner and shows
 * either the popup or a not-found toast.
 */
package com.lws.allenglish.controller.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calrirex.listen.R;
import com.lws.allenglish.bean.BaseWord;
import com.lws.allenglish.bean.LeanCloudApiBean;
import com.lws.allenglish.model.BaseLearningModel;
import com.lws.allenglish.model.OnBaseLearningListener;
import com.lws.allenglish.model.impl.BaseLearningModelImpl;
import com.lws.allenglish.util.PlayAudio;
import com.lws.allenglish.view.BasicExplainPopupWindow;

import java.util.List;

/**
 * Type a word and look it up; the answer shows in the look-up popup.
 */
public class SearchWordActivity extends Activity implements View.OnClickListener {
    private EditText wordEdit;
    private ProgressBar progressBar;
    private PlayAudio playAudio;
    private BaseLearningModel baseLearningModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_word);
        wordEdit = (EditText) findViewById(R.id.search_edit);
        progressBar = (ProgressBar) findViewById(R.id.search_progress);
        findViewById(R.id.search_btn).setOnClickListener(this);
        playAudio = new PlayAudio();
        baseLearningModel = new BaseLearningModelImpl(this, new CustomOnBaseLearningListener());
    }

    @Override
    public void onClick(View view) {
        // Trimmed, so leading and trailing spaces are not sent and an all-space entry counts as
        // empty.
        String word = wordEdit.getText().toString().trim();
        if (word.isEmpty()) {
            Toast.makeText(this, "请输入要查询的单词！", Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Each tap starts a new look-up, even while an earlier one is still running.
        baseLearningModel.getDetailedWord(1, word);
    }

    @Override
    protected void onDestroy() {
        // Shuts down the PlayAudio handed to the popups before the activity goes.
        playAudio.killTTS();
        super.onDestroy();
    }

    private class CustomOnBaseLearningListener implements OnBaseLearningListener {

        @Override
        public void onGetLeanCloudSuccess(List<LeanCloudApiBean.ResultsEntity> list) {

        }

        @Override
        public void onGetBaseWordSuccess(BaseWord baseWord) {
            progressBar.setVisibility(View.GONE);
            // The spinner is hidden even when the activity is closing; only the popup is skipped
            // then.
            if (!isFinishing()) {
                new BasicExplainPopupWindow(SearchWordActivity.this, baseWord, playAudio)
                        .showAtLocation(wordEdit, Gravity.BOTTOM, 0, 0);
            }
        }

        @Override
        public void onGetBaseWordError() {
            progressBar.setVisibility(View.GONE);
            // Every error callback shows the same not-found message, whatever caused it.
            Toast.makeText(SearchWordActivity.this, "没有找到这个单词！", Toast.LENGTH_SHORT).show();
        }
    }
}
