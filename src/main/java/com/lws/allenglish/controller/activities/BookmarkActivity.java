/*
 * Lists the words saved through DictionaryDatabaseManager and shows the look-up popup for a tapped
 * word. The list is reloaded from the database in every onResume, so words bookmarked while this
 * screen was hidden appear on return, and the empty view shows when there are none. Look-up
 * results arrive through CustomOnBaseLearningListener, which shows either the popup or a failure
 * toast.
 */
package com.lws.allenglish.controller.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calrirex.listen.R;
import com.lws.allenglish.bean.BaseWord;
import com.lws.allenglish.bean.LeanCloudApiBean;
import com.lws.allenglish.database.DictionaryDatabaseManager;
import com.lws.allenglish.model.BaseLearningModel;
import com.lws.allenglish.model.OnBaseLearningListener;
import com.lws.allenglish.model.impl.BaseLearningModelImpl;
import com.lws.allenglish.util.PlayAudio;
import com.lws.allenglish.view.BasicExplainPopupWindow;

import java.util.List;

/**
 * The bookmarked words, newest first; a tap looks the word up again.
 */
public class BookmarkActivity extends Activity {
    private ListView listView;
    private PlayAudio playAudio;
    private BaseLearningModel baseLearningModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        listView = (ListView) findViewById(R.id.bookmark_list);
        listView.setEmptyView(findViewById(R.id.bookmark_empty));
        playAudio = new PlayAudio();
        baseLearningModel = new BaseLearningModelImpl(this, new CustomOnBaseLearningListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds plain strings, so the item at this position is the word
                // itself.
                baseLearningModel.getDetailedWord(1, (String) parent.getItemAtPosition(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<String> words = DictionaryDatabaseManager.getBookmarks(this);
        // A new adapter each time replaces the old list rather than merging into it.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, words));
    }

    @Override
    protected void onDestroy() {
        // killTTS runs before super.onDestroy, on the PlayAudio shared with the popups.
        playAudio.killTTS();
        super.onDestroy();
    }

    private class CustomOnBaseLearningListener implements OnBaseLearningListener {

        @Override
        public void onGetLeanCloudSuccess(List<LeanCloudApiBean.ResultsEntity> list) {

        }

        @Override
        public void onGetBaseWordSuccess(BaseWord baseWord) {
            // A result can arrive after the user has left; the popup is then not shown on the
            // finishing activity.
            if (!isFinishing()) {
                new BasicExplainPopupWindow(BookmarkActivity.this, baseWord, playAudio)
                        .showAtLocation(listView, Gravity.BOTTOM, 0, 0);
            }
        }

        @Override
        public void onGetBaseWordError() {
            Toast.makeText(BookmarkActivity.this, "查询失败！", Toast.LENGTH_SHORT).show();
        }
    }
}
