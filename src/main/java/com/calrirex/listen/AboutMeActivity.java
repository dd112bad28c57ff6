/*
 * Shows a scrollable text with a back arrow and two buttons, and records the choice made. Agreeing
 * sets the static isAgree flag and stores 1 under key "yinsi" in the "canonInfo" preferences.
 * Disagreeing only clears the flag. Every button closes the screen.
 */
package com.calrirex.listen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutMeActivity extends Activity implements View.OnClickListener {
	private TextView title;
	private ImageView left;
	private TextView note;
	private Button disagree_btn;
	private Button agree_btn;
	private SharedPreferences mSharedPreferences;
	/**
	 * This is static, so other classes can read the choice after this activity finishes; it starts
	 * true and is not stored, so it is true again after a process restart.
	 */
	public static boolean isAgree=true;
	private SharedPreferences.Editor localEditor;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_me);
		title = (TextView) findViewById(R.id.title);
		note = (TextView) findViewById(R.id.note);
		disagree_btn= (Button) findViewById(R.id.disagree_btn);
		agree_btn= (Button) findViewById(R.id.agree_btn);
		title.setText("隐私政策");
		left = (ImageView) findViewById(R.id.left);
		left.setOnClickListener(this);
		// Lets the long note text scroll within its own TextView.
		note.setMovementMethod(ScrollingMovementMethod.getInstance());
		disagree_btn.setOnClickListener(this);
		agree_btn.setOnClickListener(this);
		this.mSharedPreferences = getSharedPreferences("canonInfo", MODE_PRIVATE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.disagree_btn:
			isAgree=false;
			finish();
			break;
		case R.id.agree_btn:
			isAgree=true;
			// commit() writes synchronously before finish(), so the stored flag is already in
			// place when the previous screen resumes.
			localEditor = this.mSharedPreferences.edit();
			localEditor.putInt("yinsi", 1);
			localEditor.commit();
			finish();
			break;
		default:
			break;
		}
	}
}
