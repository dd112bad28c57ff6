/*
 * Builds a dismissible popup from popup_basic_explain and fills it with the word, phonetic and
 * meanings of one BaseWord. Its speak button sends the word to the caller's PlayAudio, and its
 * bookmark button saves the word through DictionaryDatabaseManager and confirms with a toast.
 */
package com.lws.allenglish.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calrirex.listen.R;
import com.lws.allenglish.bean.BaseWord;
import com.lws.allenglish.database.DictionaryDatabaseManager;
import com.lws.allenglish.util.PlayAudio;

/**
 * The look-up answer: word, phonetic and meanings, a button that speaks the word and one that
 * keeps it in the bookmarks. A touch outside closes it.
 */
public class BasicExplainPopupWindow extends PopupWindow {

    public BasicExplainPopupWindow(final Context context, final BaseWord baseWord, final PlayAudio playAudio) {
        // The window spans the full width and is as tall as its content; the final true makes it
        // focusable, so it takes key events while it shows.
        super(LayoutInflater.from(context).inflate(R.layout.popup_basic_explain, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        ((TextView) view.findViewById(R.id.popup_word)).setText(baseWord.word);
        ((TextView) view.findViewById(R.id.popup_phonetic)).setText(baseWord.phonetic);
        ((TextView) view.findViewById(R.id.popup_meanings)).setText(baseWord.meanings);
        view.findViewById(R.id.popup_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAudio.play(baseWord.word);
            }
        });
        view.findViewById(R.id.popup_bookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the button more than once calls addBookmark again with the same word.
                DictionaryDatabaseManager.addBookmark(context, baseWord.word);
                Toast.makeText(context, "已加入单词本", Toast.LENGTH_SHORT).show();
            }
        });
        // The popup gets a transparent background, so only the inflated layout's own drawing
        // shows.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }
}
