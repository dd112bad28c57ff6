/*
 * Shows a GBK-encoded local text book one page at a time, with tap-to-look-up words, whole-page
 * translation and online speech. onCreate memory-maps the file and puts its first 3000 bytes into
 * a hidden text view. On the first window focus, that view's layout gives the lines per screen,
 * and the character count of the first screen becomes pageLength, which getPageRead then uses as
 * the byte size of every page sliced from the mapping. Swipes and the seek bar move the 1-based
 * currentPage, rebuild the one page view in the flipper, and write the page back through a content
 * provider. Readers without VIP are stopped at page 5 unless HomePage.isFree is set.
 */
package com.bratalix.englishbook;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.iflytek.speech.TtsOnline;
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
import com.calrirex.listen.BaseApplication;
import com.calrirex.listen.HomePage;
import com.calrirex.listen.R;
import com.lws.allenglish.controller.activities.TrandslationActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own gesture listener: touches reach detector through dispatchTouchEvent and
 * onTouchEvent, and only onDown and onFling act on them.
 */
public class ContentActivity extends Activity implements
		GestureDetector.OnGestureListener {
	private String bookname;
	private ProgressBar progressBar;
	/**
	 * X position of the last down event, set in onDown and compared with the fling's end point in
	 * onFling.
	 */
	public static int xDown;
	/**
	 * Byte length of the book file; bounds page slicing in getPageRead and sets pageCount in
	 * getStrRead.
	 */
	private long lLen;
	/**
	 * Bytes per page, set once in getStrRead from the first measured screen; it is 0 until the
	 * first window focus.
	 */
	private int pageLength;
	private LocalBook mLocalBook;
	/**
	 * Lines that fit on one screen, computed in initInfo.
	 */
	public static int mDisplayLine = 0;
	private PlayAudio playAudio;
	private String content;
	private View view;
	private GestureDetector detector;
	private ViewFlipper flipper;// 翻页控件
	private TextView pageTextView;
	private SeekBar seekBar;
	private TextView tv1;
	private GetWordTextView content_tv1;

	private int pageCount;
	private Layout layout;
	private String strRead;
	private int lineCount;
	private BaseLearningModel baseLearningModel;

	/**
	 * These statics are shared by every instance; onDestroy clears ttsButton and mContentActivity
	 * only while this instance still owns them.
	 */
	public static Button ttsButton;
	public static ContentActivity mContentActivity;
	/**
	 * True while speech is playing the current page; every page turn and onDestroy reset it and
	 * stop speaking.
	 */
	public static boolean isTts = false;
	public static Toast mToast;

	private final String TAG = "Content";
	/**
	 * Read-only mapping of the whole book made in openbook; getPageRead copies each page's bytes
	 * out of it.
	 */
	private MappedByteBuffer mbb;
	private String path = "";
	private final String dataPath = MainActivityBook.DATABASE_PATH;
	HashMap ttsOptions = new HashMap();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_content);
		mContentActivity = this;
		Intent intent = getIntent();
		// The book record from the launching intent must be present, because the file path and
		// savePage are built from it.
		mLocalBook = (LocalBook) getIntent().getSerializableExtra("readBook");
		bookname = intent.getStringExtra("val");

		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setVisibility(View.VISIBLE);
		tv1 = (TextView) findViewById(R.id.content_tv1);
		// tv1 never shows text to the reader; it holds the first raw screen only so its layout can
		// be measured.
		tv1.setVisibility(View.INVISIBLE);
		playAudio = new PlayAudio();
		mToast = Toast.makeText(ContentActivity.this, "", Toast.LENGTH_SHORT);
		Toast.makeText(ContentActivity.this,
				"点击单词翻译成中文！" , Toast.LENGTH_LONG).show();
		pageTextView = (TextView) findViewById(R.id.page_text);
		translateButton = (Button) findViewById(R.id.translate_content_btn);
		ttsButton = (Button) findViewById(R.id.tts_btn);
		translateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sends the current page's text (currentPage - 1 is its zero-based index) to the
				// translation screen.
				if (isNetworkAvailable(ContentActivity.this)) {
					Intent intent = new Intent();
					intent.putExtra("translate",
							getPageRead(currentPage - 1));
					intent.setClass(ContentActivity.this,
							TrandslationActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(ContentActivity.this,
							"没有联网无法翻译！", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
		ttsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The same button toggles speech: the first tap speaks the current page, the
				// second stops it.
				if (!isTts) {
					isTts = true;
					ttsButton.setText("停止");
					TtsOnline.getInstance(ContentActivity.this).playTts(
							getPageRead(currentPage - 1));

				} else {
					isTts = false;
					ttsButton.setText("语音");
					TtsOnline.getInstance(ContentActivity.this).stopSpeaking();
				}
			}
		});
		// Slots 0 and 1 animate forward page turns, and slots 2 and 3 animate backward ones.
		animations[0] = AnimationUtils.loadAnimation(this, R.anim.left_in);
		animations[1] = AnimationUtils.loadAnimation(this, R.anim.left_out);
		animations[2] = AnimationUtils.loadAnimation(this, R.anim.right_in);
		animations[3] = AnimationUtils.loadAnimation(this, R.anim.right_out);
		detector = new GestureDetector(this);
		flipper = (ViewFlipper) findViewById(R.id.content_flipper);
		
		// The book named "txtbook" sits directly in the data folder; any other name X is read from
		// dataPath/X/X.txt.
		if (mLocalBook.getBook_file().equals("txtbook")) {
			path = dataPath + "/" + mLocalBook.getBook_file() + ".txt";
		} else {
			path = dataPath + "/" + mLocalBook.getBook_file() + "/"
					+ mLocalBook.getBook_file() + ".txt";
		}
		
		if (path != "") {
			File book = new File(path);
			if (book.exists()) {
				// Only the first screen is loaded here, because tv1 has no layout to measure until
				// the window gets focus.
				openbook(path, 0);
			} else {
				Toast.makeText(this.getApplicationContext(), "本书已经被删除无法阅读！", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		} else {
			Toast.makeText(ContentActivity.this.getApplicationContext(), "本书已经被删除无法阅读！", Toast.LENGTH_SHORT).show();
			finish();
		}
		// A placeholder maximum; getStrRead later replaces it with pageCount.
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(new MyOnSeekBarChangeListener());
		// Word lookups started from addView report back through CustomOnBaseLearningListener.
		baseLearningModel = new BaseLearningModelImpl(ContentActivity.this, new CustomOnBaseLearningListener());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// measureCount makes this run only once, on the first focus. Only after measuring does
		// it jump to the page saved in book_read.
		if (currentPage == 1 && measureCount == 0) {
			measureCount++;
			initInfo();
			// getStrRead runs while currentPage is still 1, so pageLength comes from the first
			// screen; only afterwards is the saved page loaded.
			getStrRead();
			currentPage = mLocalBook.getBook_read();
			// Setting the progress also fires onProgressChanged, which saves the page again.
			seekBar.setProgress(currentPage);
			flipper.removeAllViews();
			flipper.addView(addView(getPageRead(currentPage - 1), currentPage));
		}

	}

	// 打开电子书
	public String openbook(String file, int begin) {
		// Maps the whole file read-only, then decodes at most its first 3000 bytes as GBK into
		// tv1. A 1200-byte file gives a 1200-byte buffer. On an I/O error it returns an empty
		// string.
		try {
			File book = new File(file);
			lLen = book.length();
			int m_mbBufLen = 3000;
			if (lLen < 3000) {
				m_mbBufLen = (int) lLen;
			}
			RandomAccessFile bookFile = new RandomAccessFile(book, "r");
			mbb = bookFile.getChannel().map(
					FileChannel.MapMode.READ_ONLY, 0, lLen);
			// The mapping stays valid once the file and its channel are closed.
			bookFile.close();
			// 装入第一屏数据
			byte[] m_mbBuf = new byte[m_mbBufLen];
			for (int j = 0; j < m_mbBufLen; j++) {
				if (j >= 0 && j <= m_mbBufLen) {
					m_mbBuf[j] = mbb.get(j);
				}
			}
			content = new String(m_mbBuf, 0, m_mbBuf.length, "GBK");
			tv1.setText(content);
			return content;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Takes a zero-based page index. With pageLength 700 and a 1900-byte file, index 2 starts at
	 * byte 1400, and its length is cut to 500 so the page ends at 1900.
	 */
	public String getPageRead(int currentPage) {
		int pageLength = this.pageLength;
		int pBegin = currentPage * pageLength;// 获取这一页的数据开头
		if (pageLength > lLen - pBegin) {
			pageLength = (int) (lLen - pBegin);
		}
		int pEnd = pBegin + pageLength;// 这一页的结尾
		// Values 65–90 and 97–122 are ASCII letters. Pages other than the last trim their end back
		// to a non-letter byte, so a word is not cut in two.
		if (currentPage < pageCount - 1) {
			// 页尾落在单词中间时向前回退
			while ((pEnd > 0 && mbb.get(pEnd) >= 65 && mbb.get(pEnd) <= 90)
					|| (mbb.get(pEnd) >= 97 && mbb.get(pEnd) <= 122)) {
				pEnd--;
				pageLength--;
			}
		}

		// Pages other than the first move their start back by the same rule. For a shared
		// boundary, both loops stop on the same non-letter byte, so the split word goes whole to
		// the later page.
		if (currentPage > 0) {
			// 页首落在单词中间时向前扩展到单词开头
			while ((pBegin > 0 && mbb.get(pBegin) >= 65 && mbb.get(pBegin) <= 90)
					|| (mbb.get(pBegin) >= 97 && mbb.get(pBegin) <= 122)) {
				pBegin--;
				pageLength++;
			}
		}
		byte[] m_mbBuf = new byte[pageLength];
		for (int j = 0; j < pageLength; j++) {
			// Bytes at or past the end of the file stay zero.
			if (j >= 0 && j <= pageLength && j + pBegin < lLen) {
				m_mbBuf[j] = mbb.get(j + pBegin);
			}
		}

		String pageText = null;
		try {
			pageText = new String(m_mbBuf, 0, m_mbBuf.length, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Line breaks become spaces, so the page flows as one paragraph on screen, in speech and
		// in translation.
		pageText = pageText.replaceAll("\r", " ").replaceAll("\n", " ");
		Log.d(TAG, "PageContent:" + pageText);
		return pageText;
	}

	private void initInfo() {
		// With a view height of 1000 and a line height of 40 (43 with spacing), floor(23.25) - 2
		// gives 21 lines per page.
		int lineHeight = tv1.getLineHeight() + 3;// 加上行间距
		int maxHeight = tv1.getHeight();// tv1是内容显示框
		lineCount = tv1.getLineCount();// 总行数
		mDisplayLine = (int) Math.floor((double) maxHeight / lineHeight) - 2;// 一页的行数
	}

	// 获取显示在窗体上的文字
	private String getStrRead() {
		layout = tv1.getLayout();
		int pBegin;
		int pEnd;
		// On the last page, only the lines left after the earlier full pages are taken.
		if (currentPage == pageCount) {
			int num = lineCount - (pageCount - 1) * mDisplayLine;
			pBegin = layout.getLineStart((currentPage - 1) * mDisplayLine);
			pEnd = layout.getLineEnd((currentPage - 1) * mDisplayLine + num
					- 1);
		} else {
			pBegin = layout.getLineStart((currentPage - 1) * mDisplayLine);
			pEnd = layout.getLineEnd(Math.min((currentPage - 1) * mDisplayLine
					+ mDisplayLine - 1, lineCount - 1));
		}
		if (tv1.getText() != null) {
			strRead = ((String) tv1.getText()).substring(pBegin, pEnd);// 显示在窗体上文字
		} else {
			strRead = "";
		}
		// An empty screen falls back to 700 bytes per page, so the division below never divides by
		// zero.
		pageLength = strRead.toCharArray().length;
		if (pageLength == 0) {
			pageLength = 700;
		}
		// Ceiling division: 1900 bytes at 700 per page gives (1899 / 700) + 1 = 3 pages.
		pageCount = (int) ((lLen - 1) / pageLength) + 1;
		seekBar.setMax(pageCount);
		seekBar.setProgress(currentPage);
		Log.d("pageLength:", pageLength + " byte");
		return strRead;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any word audio, and also page speech if it is still running.
		playAudio.killTTS();
		if (isTts == true) {
			isTts = false;
			ttsButton.setText("语音");
			TtsOnline.getInstance(ContentActivity.this).stopSpeaking();
		}
		// The static references are let go unless a newer reader has taken them.
		if (mContentActivity == this) {
			mContentActivity = null;
			ttsButton = null;
		}
	}

	/**
	 * The seek bar's progress is the 1-based page number; progress 0 is treated as page 1.
	 */
	private class MyOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			// This listener saves the page on every change, even from setProgress, but it does not
			// redraw; only onStopTrackingTouch shows the page.
			currentPage = seekBar.getProgress();
			if (currentPage == 0) {
				currentPage = 1;
			}
			savePage();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			currentPage = seekBar.getProgress();
			if (currentPage == 0) {
				currentPage = 1;
			}
			savePage();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			currentPage = seekBar.getProgress();
			if (currentPage == 0) {
				currentPage = 1;
			}
			// Readers who are not VIP are stopped from page 5 on unless HomePage.isFree is
			// set. The user screen opens instead and the page is not changed.
			if (!getIsVip()) {
				if (currentPage >= 5 && !HomePage.isFree) {
					Toast.makeText(ContentActivity.this, "如果想继续阅读请申请VIP",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(ContentActivity.this,
							com.calrirex.listen.UserActivity.class);
					startActivity(intent);
					return;
				}
			}
			// The flipper holds a single page view at a time: the old one is removed, and a
			// freshly built one is shown with the forward animation.
			flipper.removeAllViews();
			flipper.addView(addView(getPageRead(currentPage - 1), currentPage));
			flipper.setInAnimation(animations[0]);
			flipper.setOutAnimation(animations[1]);
			flipper.showNext();
			savePage();
		}
	}

	/**
	 * Builds a center-cropped image view from a drawable resource.
	 */
	private View addImageView(int resId) {
		ImageView view = new ImageView(this);
		view.setImageResource(resId);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return view;
	}

	/**
	 * Inflates a new page view on each call and points progressBar and content_tv1 at it, so a
	 * lookup result hides the spinner of the newest page.
	 */
	private View addView(String strContent, int num) {
		view = LayoutInflater.from(this).inflate(R.layout.content, null);
		progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		content_tv1 = (GetWordTextView) view.findViewById(R.id.content_tv1);
		content_tv1.setOnWordClickListener(new GetWordTextView.OnWordClickListener () {
			@Override
			public void onClick(String word) {
				// A tapped word is looked up unless the network type name is "disconnect"; the
				// spinner stays up until the listener gets a result or an error.
				if (!NetWorkUtils.getNetworkTypeName(BaseApplication.getInstance()).equals("disconnect")) {
					progressBar.setVisibility(View.VISIBLE);
					baseLearningModel.getDetailedWord(1, word);
					return;
				}
				Toast.makeText(ContentActivity.this, "没有网络无法翻译！", Toast.LENGTH_SHORT).show();
			}
		});
		// Image tags are rewritten by CommonUtils before the text is rendered as HTML.
		content_tv1.setText(Html.fromHtml(CommonUtils.replaceImgTag(strContent)));
		pageTextView.setText(num + "/" + pageCount);
		return view;
	}

	/**
	 * Horizontal pixels between the down point and the fling's end that pick a direction. For
	 * example, a down at 300 and an end at 250 travel 50, which turns forward.
	 */
	final int FLIP_DISTANCE = 2;

	@Override
	public boolean onDown(MotionEvent event) {
		xDown = (int) event.getX();
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {

		// A leftward swipe moves forward. The VIP check runs first, so a non-VIP reader on page 5
		// or later gets the user screen instead of a new page.
		if ((xDown - event2.getX()) > FLIP_DISTANCE) {
			if (!getIsVip()) {
				if (currentPage >= 5 && !HomePage.isFree) {
					Toast.makeText(ContentActivity.this, "如果想继续阅读请申请VIP",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(ContentActivity.this,
							com.calrirex.listen.UserActivity.class);
					startActivity(intent);
					return false;
				}
			}
			// On the last page, a forward swipe does nothing.
			if (currentPage >= pageCount) {
				return false;
			} else {
				currentPage++;
			}
			savePage();
			seekBar.setProgress(currentPage);
			flipper.removeAllViews();
			flipper.addView(addView(getPageRead(currentPage - 1), currentPage));
			flipper.setInAnimation(animations[0]);
			flipper.setOutAnimation(animations[1]);
			flipper.showNext();
			// Speech is stopped because it was reading the page just left.
			if (isTts) {
				isTts = false;
				ttsButton.setText("语音");
				TtsOnline.getInstance(ContentActivity.this).stopSpeaking();
			}
			return true;
		} else if ((event2.getX() - xDown) > FLIP_DISTANCE) {
			if (currentPage <= 1) {
				return false;
			} else {
				currentPage--;
			}
			seekBar.setProgress(currentPage);
			savePage();
			flipper.removeAllViews();
			flipper.addView(addView(getPageRead(currentPage - 1), currentPage));
			flipper.setInAnimation(animations[2]);
			flipper.setOutAnimation(animations[3]);
			flipper.showNext();
			if (isTts) {
				isTts = false;
				ttsButton.setText("语音");
				TtsOnline.getInstance(ContentActivity.this).stopSpeaking();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {

	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {

		return false;
	}

	/**
	 * The page text takes every touch for its word taps, so each touch also goes to the page
	 * turning, once, whether a view used it or not.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return getWindow().superDispatchTouchEvent(event) | onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Any exception from the gesture detector is swallowed and the touch counts as unused.
			return detector.onTouchEvent(event);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key saves the page before the activity closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			savePage();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Writes currentPage into book_read of this book's row, addressed as /book/<book_id> on the
	 * provider; onWindowFocusChanged reads it back through getBook_read.
	 */
	private void savePage() {
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.parse("content://"
				+ "com.kessss.loader.manager.ListenBookContentProvider" + "/book/"
				+ mLocalBook.getBook_id());
		ContentValues values = new ContentValues();
		values.put("book_read", currentPage);
		cr.update(uri, values, null, null);
	}

	/**
	 * 1-based page number; getPageRead is always called with currentPage - 1.
	 */
	private int currentPage = 1;
	private Animation[] animations = new Animation[4];
	private Button translateButton;
	/**
	 * Counts first-focus measurements, so the layout is measured only once per activity.
	 */
	private int measureCount = 0;

	/**
	 * Can be called from any thread; a new toast is built and shown on the UI thread.
	 */
	public void showTip(final String str) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mToast = Toast.makeText(ContentActivity.this, "",
						Toast.LENGTH_SHORT);
				mToast.setText(str);
				mToast.show();
			}
		});
	}

	/**
	 * Returns true as soon as any network the system reports is CONNECTED.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] infos = cm.getAllNetworkInfo();
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Decodes the whole book as GBK in the background, then puts the result in tv1 on the UI
	 * thread.
	 */
	public class ReadTextTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			File book = new File(params[0]);
			long bookLen = book.length();
			int m_mbBufLen = (int) bookLen;
			MappedByteBuffer bookBuffer;
			try {
				bookBuffer = new RandomAccessFile(book, "r").getChannel().map(
						FileChannel.MapMode.READ_ONLY, 0, bookLen);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				bookBuffer = null;
			} catch (IOException e) {
				e.printStackTrace();
				bookBuffer = null;
			}
			// 读取全部数据后回到开头再解码
			ByteBuffer data = bookBuffer.get(new byte[m_mbBufLen]);

			Charset charset = Charset.forName("GBK");
			((Buffer) data).flip();
			String text = charset.decode(data).toString();

			return text;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			tv1.setText(result);
		}

	}
	/**
	 * Only the stored value "是" under "isVip" in the "config" preferences counts as VIP; a missing
	 * key reads as "否".
	 */
	private boolean getIsVip() {
		SharedPreferences sharedPreferences = null;
		Map<String, String> valueMap = new HashMap<String, String>();
		sharedPreferences = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String isVip = sharedPreferences.getString("isVip", "否");
		if (isVip.equals("是")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Receives word lookups started in addView. On success or error it hides the current page's
	 * spinner.
	 */
	private class CustomOnBaseLearningListener implements OnBaseLearningListener {

		@Override
		public void onGetBaseWordSuccess(BaseWord baseWord) {
			progressBar.setVisibility(View.GONE);
			BasicExplainPopupWindow basicExplainPopupWindow = new BasicExplainPopupWindow(
					ContentActivity.this, baseWord, playAudio);
			// The popup is shown only if the activity is not finishing, so no window opens on a
			// closing screen.
			if (!isFinishing()) {
				basicExplainPopupWindow.showAtLocation(seekBar, Gravity.BOTTOM, 0, 0);
			}
		}

		@Override
		public void onGetBaseWordError() {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onGetLeanCloudSuccess(List<LeanCloudApiBean.ResultsEntity> data) {

		}
	}
}
