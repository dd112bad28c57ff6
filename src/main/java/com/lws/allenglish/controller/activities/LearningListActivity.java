package com.lws.allenglish.controller.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Named only by the never-called start(int) methods of the home pages: shows its "flag" extra.
 */
public class LearningListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(String.valueOf(getIntent().getIntExtra("flag", 0)));
        setContentView(textView);
    }
}
