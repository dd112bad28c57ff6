/*
 * Shows one online book passed in through the intent, decides whether it may be downloaded, then
 * fetches its zip archive and cover image on a background thread and registers the book with a
 * content provider. A click on the download button either calls downloadBook directly (free or
 * zero-priced books) or first asks the server through getBuyHistoryDownload whether the book was
 * bought. The worker thread runs down_file twice, zip first, and only the zip download posts
 * messages to handler, which moves the progress bar and on completion unzips, inserts the book and
 * opens the shelf. The worker and handler share fileSize, downLoadFileSize and zipFile, and unzip
 * relies on zipFile having been set by the zip download. The buy path goes buyBook,
 * getBuyHistoryBuy, a confirmation dialog, then updateBuy.
 */
package com.bratalix.englishbook;

import com.appuadate.GetServerUrl;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.downloadder.FileUtils;
import com.downloadder.ZipTool;
import com.calrirex.listen.R;
import com.calrirex.listen.UserActivity;
import com.spread.volley.RequestManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressLint("ShowToast")
public class DownloadActivity extends Activity implements View.OnClickListener {
	private static final String TAG = DownloadActivity.class.getSimpleName();
	private ImageView left;
	private TextView title;
	private ImageView bookImageView;
	private TextView bookName;
	private TextView bookClass;
	private TextView bookPrice;

	private Button downloadButton;
	private Button buyButton;

	private OnlineBook mOnlineBook;
	private ProgressBar mProgressBar;
	private Bitmap mDefaultBitmap;

	/**
	 * Bytes of the zip received so far; written by the download thread and read by handler when it
	 * updates the progress bar.
	 */
	private int downLoadFileSize;
	/**
	 * Content length of the most recent down_file connection, used by handler as the progress bar
	 * maximum.
	 */
	private int fileSize;
	
	private TextView userMoneyText;
	private TextView userNameText;
	private TextView leftMoney;
	
	/**
	 * File name taken from the last URL whose name contains "zip"; unzip uses it to find the
	 * archive under DATABASE_PATH.
	 */
	private String zipFile;
	/**
	 * At 50 or more, onClick downloads without any login or purchase check.
	 */
	private double doubleMoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		title = (TextView)findViewById(R.id.title);
		title.setText("下载中心");
		left = (ImageView)findViewById(R.id.left);
		left.setOnClickListener(this);

		bookImageView = (ImageView)findViewById(R.id.book_image);
		bookName =(TextView)findViewById(R.id.book_name);
		bookClass = (TextView)findViewById(R.id.book_class);
		bookPrice = (TextView)findViewById(R.id.book_price);
		downloadButton = (Button)findViewById(R.id.book_download);
		buyButton= (Button)findViewById(R.id.book_buy);
		mProgressBar = (ProgressBar)findViewById(R.id.down_pb);
		
		userNameText = (TextView)findViewById(R.id.download_user_name_textview);
		userMoneyText = (TextView)findViewById(R.id.download_user_money_textview);
		leftMoney = (TextView)findViewById(R.id.lef_money_text);
		
		// Balance views and the buy button start hidden, so the book_buy branch of onClick is not
		// reached from this screen as laid out here.
		userMoneyText.setVisibility(View.GONE);
		leftMoney.setVisibility(View.GONE);
		
		buyButton.setVisibility(View.GONE);

		Intent intent = getIntent();

		// The activity needs the "onlineBook" extra; without it mOnlineBook is null and the log on
		// the next line throws.
		mOnlineBook = (OnlineBook) intent.getSerializableExtra("onlineBook");
		Log.d(TAG, mOnlineBook.getBook_name());

		setView();
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there even
	 * though down_file posts from a worker. Codes: 0 sets the maximum, 1 reports progress, 2 means
	 * the zip is fully written, -1 means failure.
	 */
	Handler handler = new Handler(){  
        public void handleMessage(Message message) {  
            if (!Thread.currentThread().isInterrupted()) {  
                switch (message.what) {   
                case 0:
                	mProgressBar.setMax(fileSize);
                	mProgressBar.setProgress(downLoadFileSize);
                    break;
                case 1:
                	mProgressBar.setProgress(downLoadFileSize);
                    break;  
                case 2:  
                	// An extraction failure is sent back as -1 so the user sees the same failure
                	// toast and the button is re-enabled.
                	if (!unzip()) {
                		handler.sendEmptyMessage(-1);
                		break;
                	}
                	addBook();
                	downloadButton.setEnabled(true);
            		Toast.makeText(DownloadActivity.this,"下载完成，请到书架查看", Toast.LENGTH_SHORT).show();
            		// The activity finishes before the shelf is opened; the image download on the
            		// worker thread may still be running at this point.
            		DownloadActivity.this.finish();
            		
            		Intent mIntent = new Intent(DownloadActivity.this,
                			MainActivityBook.class);
            		startActivity(mIntent);
                    break;  
                case -1:  
                	downloadButton.setEnabled(true);
                    Toast.makeText(DownloadActivity.this,"下载失败,检测网络连接是否正常。", Toast.LENGTH_SHORT).show();
                    break;  
                }  
            }  
            super.handleMessage(message);  
        }  
          
    };  
	
	protected void onResume() {
		super.onResume();
	};

	private void setView() {
		bookName.setText(getResources().getString(R.string.book_name)+mOnlineBook.getBook_name());
		bookClass.setText(getResources().getString(R.string.book_class)+mOnlineBook.getBook_class());
		bookPrice.setText(getResources().getString(R.string.book_price)+String.valueOf(mOnlineBook.getBook_price()));
		// In free mode the price line is hidden entirely.
		if (MainActivityBook.isFree) {
			bookPrice.setVisibility(View.GONE);
		}else {
			bookPrice.setVisibility(View.VISIBLE);
		}

        // The same bitmap serves as both the placeholder while loading and the image shown on
        // error.
        mDefaultBitmap = BitmapFactory.decodeStream(getResources()
                .openRawResource(R.drawable.cover_txt));
    	String fileName=mOnlineBook.getBook_file();
    	Log.e("kkkk",fileName);
    	// Cover URL is server base plus /bookstore/images/ plus book_file plus ".jpg"; for
    	// book_file "abc" it ends in /bookstore/images/abc.jpg, the same file downloadBook later
    	// saves to disk.
    	String imageUrl=GetServerUrl.getUrl() + "/bookstore/images/"
    			+ fileName+".jpg";
        RequestManager.loadImage(imageUrl,
                RequestManager.getImageListenerForImageView(bookImageView,
                		mDefaultBitmap, mDefaultBitmap));
        
        downloadButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
	}
	
	/**
	 * Posts cmd=updateBuy with the login fields, the price, the book id and a timestamp; only a
	 * response body of exactly "buySuccess" counts as a successful purchase.
	 */
	private void updateBuy(final float payPrice) {

		RequestQueue mQueue = Volley.newRequestQueue(getApplicationContext());
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				GetServerUrl.getUrl() + "/bookstore/user.php", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if("buySuccess".equals(response)){
							Toast.makeText(DownloadActivity.this, "够买成功，请下载！", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(DownloadActivity.this, "购买失败！", Toast.LENGTH_SHORT).show();
						}  
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(DownloadActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
					}
				}) {
			  @Override
			  protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();  
				// The request body starts from the map returned by getLoginInfo and adds its own
				// fields to it, replacing the empty map created just above.
				params = UserActivity.getLoginInfo(DownloadActivity.this);
				// Pattern gives 14 digits: four for the year, then two each for month, day, hour,
				// minute and second.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				Date curDate = new Date(System.currentTimeMillis());//获取当前时间
				String str = formatter.format(curDate);
					  
				params.put("cmd", "updateBuy");
				params.put("money", String.valueOf(payPrice));
				params.put("bookid",String.valueOf(mOnlineBook.getBook_id()));
				params.put("buytime", str);
				return params;
			  }
		};
			
		Map<String, String> params = new HashMap<String, String>();  
		params = UserActivity.getLoginInfo(this);
		// The request is queued only when login info exists with a non-empty username; otherwise
		// the method does nothing and shows nothing.
		if (params != null && !"".equals(params.get("username"))) 
			mQueue.add(stringRequest);
	}
	
	/**
	 * Asks the server whether this user bought the book; only the exact reply
	 * "getBuyHistorySuccess" starts downloadBook, and any other reply shows the not-purchased
	 * toast.
	 */
	private void getBuyHistoryDownload() {


		RequestQueue mQueue = Volley.newRequestQueue(getApplicationContext());
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				GetServerUrl.getUrl() + "/bookstore/user.php", new Response.Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						if(response != null && "getBuyHistorySuccess".equals(response)){
							downloadBook();
						}else{
							Toast.makeText(DownloadActivity.this, "未购买请购买后再下载！", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(DownloadActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
					}
				}) {
			  @Override
			  protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();  
				params = UserActivity.getLoginInfo(DownloadActivity.this);
					  
				params.put("cmd", "getBuyHistory");
				params.put("bookid",String.valueOf(mOnlineBook.getBook_id()));
				return params;
			  }
		};
			
		Map<String, String> params = new HashMap<String, String>();  
		params = UserActivity.getLoginInfo(this);
		// Unlike updateBuy, both username and password must be non-empty before the request is
		// queued.
		if (params != null && !"".equals(params.get("username")) && 
				!"".equals(params.get("password"))) 
			mQueue.add(stringRequest);
	}
	
	/**
	 * Sends the same purchase-history query as getBuyHistoryDownload but reads it the other way:
	 * any non-null reply other than "getBuyHistorySuccess" means not yet bought and may lead to
	 * the purchase dialog, while the success reply shows the already-bought toast.
	 */
	private void getBuyHistoryBuy() {

		RequestQueue mQueue = Volley.newRequestQueue(getApplicationContext());
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				GetServerUrl.getUrl() + "/bookstore/user.php", new Response.Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						if(response != null && !"getBuyHistorySuccess".equals(response)){
						Map<String, String> loginInfo  = UserActivity.getLoginInfo(DownloadActivity.this);
						
						// The dialog appears only if the balance text, read as a float, is at
						// least the book price; below that nothing is shown.
						if (Float.valueOf(userMoneyText.getText().toString()) >= mOnlineBook.getBook_price()) {
						
						new AlertDialog.Builder(DownloadActivity.this).setMessage("确认要购买吗？")
				        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
				        	
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	// Confirming sends the full book price to updateBuy; the cancel
				            	// button only closes the dialog.
				            	updateBuy(mOnlineBook.getBook_price());
				            }
				        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				               
				            }
				        }).create().show();
						}
						}else{
							Toast.makeText(DownloadActivity.this, "已经购买过请下载！", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(DownloadActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
					}
				}) {
			  @Override
			  protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();  
				params = UserActivity.getLoginInfo(DownloadActivity.this);
					  
				params.put("cmd", "getBuyHistory");
				params.put("bookid",String.valueOf(mOnlineBook.getBook_id()));
				return params;
			  }
		};
			
		Map<String, String> params = new HashMap<String, String>();  
		params = UserActivity.getLoginInfo(this);
		if (params != null && !"".equals(params.get("username")) && 
				!"".equals(params.get("password"))) 
			mQueue.add(stringRequest);
	}
	
	/**
	 * Registers the downloaded book as a new row in the provider's books table, with fixed values
	 * book_read=1 and book_load=0.
	 */
	private void addBook(){
		
		ContentResolver mContentResolver=getContentResolver();
		Uri uri=Uri.parse("content://com.kessss.loader.manager.ListenBookContentProvider/books");
		ContentValues values = new ContentValues();  
		values.put("book_name", mOnlineBook.getBook_name());  
		values.put("book_class", mOnlineBook.getBook_class());
		values.put("book_file", mOnlineBook.getBook_file());
		values.put("book_read", 1);  
		values.put("book_load", 0);
		mContentResolver.insert(uri, values);
	}
	
	/**
	 * Extracts DATABASE_PATH/zipFile into DATABASE_PATH itself, after checking every entry path,
	 * and deletes the archive once extraction succeeds; any IOException yields false, which
	 * handler turns into the failure message.
	 */
	private boolean unzip(){
		
		String zipFilePath = 
				MainActivityBook.DATABASE_PATH+"/"+zipFile;
		
		String targetDir = MainActivityBook.DATABASE_PATH;
		
		ZipTool mZipTool = new ZipTool();  
		try {
			if (!entriesStayInside(zipFilePath, targetDir)) {
				throw new IOException("zip entry outside target directory");
			}
			mZipTool.execute(zipFilePath, targetDir);
			File zipFiles = new File(zipFilePath);
			if(zipFiles.exists()){
				zipFiles.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Resolves each entry name against the canonical target directory and returns false as soon as
	 * one lands outside it; for example, an entry "../x.txt" resolves to the target's parent and
	 * is rejected.
	 */
	private static boolean entriesStayInside(String zipPath, String targetDir) throws IOException {
		File baseDir = new File(targetDir).getCanonicalFile();
		String base = baseDir.getPath() + File.separator;
		ZipFile zf = new ZipFile(zipPath);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				String path = new File(baseDir, entries.nextElement().getName()).getCanonicalPath();
				// Appending the separator to both sides lets an entry that resolves to the base
				// directory itself pass, and stops a sibling such as base "/data/books" matching
				// "/data/books2".
				if (!(path + File.separator).startsWith(base)) {
					return false;
				}
			}
			return true;
		} finally {
			zf.close();
		}
	}
	
	
	/**
	 * Users without a saved username and password are sent to UserActivity; otherwise the server
	 * purchase check runs.
	 */
	private void buyBook() {
		
		Map<String, String> params = new HashMap<String, String>();  
		params = UserActivity.getLoginInfo(this);
		
		if (params == null || "".equals(params.get("username")) ||
				"".equals(params.get("password"))) {
			
			Intent intent = new Intent();
			intent.setClass(this, UserActivity.class);
			this.startActivity(intent);
			return;
		}
		
		getBuyHistoryBuy();
	}

	/**
	 * Looks the book up in the provider by book_file; any matching row means it is already on the
	 * shelf and no download starts.
	 */
	private void downloadBook() {
		
		ContentResolver mContentResolver=getContentResolver();
		Uri uri=Uri.parse("content://com.kessss.loader.manager.ListenBookContentProvider/book/"+mOnlineBook.getBook_file());
		
		Cursor mCursor=mContentResolver.query(uri, null, null,null , null);
		
		if (mCursor != null && mCursor.getCount() > 0) {
			Toast.makeText(this, "已经下载过！", Toast.LENGTH_SHORT).show();
			
		}else {
			
			// The button stays disabled until handler receives 2 or -1, which keeps a second
			// download from starting.
			mProgressBar.setVisibility(View.VISIBLE);
			downloadButton.setEnabled(false);
			// Downloads the zip into DATABASE_PATH/ and then the cover into
			// DATABASE_PATH/book_file/; because message 2 is posted at the end of the first call,
			// unzipping on the main thread can overlap the image download.
			new Thread(){
						public void run() {
			
							String urlZip = GetServerUrl.getUrl() + "/bookstore/books/"+
									mOnlineBook.getBook_file()+".zip";
							String savePathZip = MainActivityBook.DATABASE_PATH+"/";
							down_file(urlZip,savePathZip);
							
							String urlImage = GetServerUrl.getUrl() + "/bookstore/images/"+
									mOnlineBook.getBook_file()+".jpg";
							String savePathImage = MainActivityBook.DATABASE_PATH+
									"/"+ mOnlineBook.getBook_file()+"/";
							
							down_file(urlImage,savePathImage);
						}
					}.start();
		}
		
		// The cursor is closed on both branches, since the worker thread does not use it.
		if (mCursor != null) {
			mCursor.close();
		}
	}
	
	/**
	 * Saves the body of url to savePath plus the text after the last "/", so ".../books/abc.zip"
	 * is saved as "abc.zip". Only names containing "zip" update the shared progress fields and
	 * post handler messages, so a failed image download is silent.
	 */
	public void down_file(String url, String savePath) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        
        if (fileName.contains("zip")) {
        	zipFile = fileName;
		}
         
        Log.d(TAG, "url: "+url);
        URL myURL;
    
        // 链接url
        try {
            myURL = new URL(url);
        } catch (MalformedURLException e) {
        	handler.sendEmptyMessage(0);
            e.printStackTrace();
            myURL = null;
        }
     
        // 对这个链接进行连接操作
        URLConnection conn = null;
        // 打开连接失败
        try {
            conn = myURL.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            conn = null;
        }
        
        // 3秒钟没创建成功停止链接
        conn.setConnectTimeout(3 * 1000);
        // 链接失败
        try {
            conn.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 输入流
        InputStream is = null;
        
        try {
            is = conn.getInputStream();
            
        } catch (IOException e) {
            e.printStackTrace();
            is = null;
        }
        
        // URLConnection reports -1 here when the server sends no length.
        fileSize = conn.getContentLength();
        Log.d(TAG, "fileSize: "+fileSize);
        
        //获取失败
        if (is == null) {
        	if (fileName.contains("zip")) {
        		handler.sendEmptyMessage(-1);
        	}
            return;
        }
 
        FileUtils fileUtils = new FileUtils();
        Log.d(TAG, "path: "+savePath+fileName);
        fileUtils.creatSDDir(savePath);
        // 创建文件
        File resultFile = new File(savePath + fileName);
        //创建流
        FileOutputStream fos  = null;
        try {
                // 创建文件失败!
            fos = new FileOutputStream(resultFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fos = null;
            
        }
     
        //缓存
        byte[] temp = new byte[1024];
        //读取长度
        int i = 0;
        
        // Resets the counter and posts 0 so the progress bar maximum is set before any progress
        // messages arrive.
        if (fileName.contains("zip")) {
        	downLoadFileSize =0;
        	handler.sendEmptyMessage(0);
        }
        
        //开始读取，读取出错时停止，下载失败
        while (true) {
            try {
                // A read error leaves i at the last chunk length instead of -1, which makes the
                // final message a failure.
                i = is.read(temp);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            if (i == -1) {
                break;
            }
            // Write errors are only logged and reading continues, so such a file can end up
            // incomplete.
            if (fos != null) {
                try {
                    fos.write(temp, 0, i);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if (fileName.contains("zip")) {
            	// Each chunk adds its length and posts 1; handler reads the shared field when it
            	// runs, so several posts may show the same later value.
            	downLoadFileSize += i;
            	handler.sendEmptyMessage(1);
            }
        }
     
        try {
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            fos = null;
        }
        if (fileName.contains("zip")) {
        	// Sends 2 only when the stream reached its end and the output file was opened and
        	// closed without error (a close failure sets fos to null); a read error or an unopened
        	// file sends -1.
        	handler.sendEmptyMessage(i == -1 && fos != null ? 2 : -1);
        }
        
        try {
            is.close();
        } catch (Exception e) {
            Log.e("tag","error: "+e.getMessage(),e);
        }
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			DownloadActivity.this.finish();
			break;
		case R.id.book_download:
			Map<String, String> params = new HashMap<String, String>();  
	        params = UserActivity.getLoginInfo(this);
	        
	        // Free mode, a price of zero or less, or doubleMoney of 50 or more downloads straight
	        // away; otherwise a logged-out user is sent to UserActivity and a logged-in user goes
	        // through the server purchase check.
	        if (mOnlineBook.getBook_price()<=0||MainActivityBook.isFree == true ||
	        		doubleMoney >= 50) {
				downloadBook();
			}else {
				if (params == null || "".equals(params.get("username")) ||
						"".equals(params.get("password"))) {
					Intent intent = new Intent();
					intent.setClass(this, UserActivity.class);
					this.startActivity(intent);
					return;
				}else {
					
					getBuyHistoryDownload();
				}
			}
			break;
		case R.id.book_buy:
			buyBook();
			break;

		default:
			break;
		}	
	}
}
