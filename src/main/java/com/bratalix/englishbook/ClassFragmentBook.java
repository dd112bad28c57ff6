/*
 * Lists online books from the server for a category chosen by an OnlineType, which must be set
 * through setOnlineType before the view is created. onCreateView inflates the layout, builds the
 * adapter and sends the first request; the refresh button sends it again behind a progress dialog.
 * On success the book list goes to MyAdapter, the adapter is attached to the ListView, and the
 * loading and failure views are hidden. On error the failure layout is shown instead. Each row
 * shows the name, class and optionally the price, loads a cover image, and opens DownloadActivity
 * with the tapped book.
 */
package com.bratalix.englishbook;

import com.appuadate.GetServerUrl;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calrirex.listen.BaseApplication;
import com.calrirex.listen.R;
import com.spread.volley.RequestManager;

import java.io.File;
import java.util.ArrayList;

public class ClassFragmentBook extends Fragment {
	private ListView mListView;
	private MyAdapter adapter;
	private RequestQueue mQueue;
	private Bitmap mDefaultBitmap;
	/**
	 * Gives the path segment appended to the server URL in initGsonRequest; it has no default, so
	 * setOnlineType must run before onCreateView triggers the first request.
	 */
	private OnlineType mOnlineType;
	private LinearLayout load_fail_layout;
	private ProgressBar loadingProgressBar;
	private Button refreshButton;
	private static final String TAG = "ClassFragment";
	/**
	 * Created only by a refresh tap, so it is still null during the first load, which relies on
	 * loadingProgressBar instead.
	 */
	private ProgressDialog mpDialog;
	
	public void setOnlineType(OnlineType mOnlineType) {
		this.mOnlineType = mOnlineType;
	}

	public ClassFragmentBook() {
	
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_home_online_book, container, false);
		mListView = (ListView) view.findViewById(R.id.book_list);
		load_fail_layout = (LinearLayout) view.findViewById(R.id.load_fail_layout);
		loadingProgressBar = (ProgressBar) view.findViewById(R.id.loading_pb);
		// The adapter is not attached to the ListView here; that waits for the first successful
		// response, because getCount reads the list without a null check.
		adapter = new MyAdapter(getActivity());
		mQueue = BaseApplication.getHttpQueue();
		// Decoded once and shared by every row as the cover image shown while loading and on
		// failure.
		mDefaultBitmap = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.cover_txt));
		
		// The first load starts at once, with no network check and no dialog.
		initGsonRequest();
		refreshButton = (Button) view.findViewById(R.id.refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A refresh starts only when the network check passes; otherwise a toast appears
				// and the current list stays as it is.
				if (!ContentActivity.isNetworkAvailable(getActivity())) {
					Toast.makeText(getActivity(),"没有连接网络，无法加载数据！", Toast.LENGTH_SHORT).show();
				} else {
					showProgressDialog("数据加载中");
					initGsonRequest();
				}
			}
		});
		return view;
	}
	
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
       
    }
        
    @Override
	public void onResume() {
		super.onResume();
		// Resuming only warns about a missing network; it does not reload the list.
		if (!ContentActivity.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(),"没有连接网络，无法加载数据！", Toast.LENGTH_SHORT).show();
		} 
	}

	/**
	 * Decodes the file at the given filesystem path, returning null when no file exists there.
	 */
	private Bitmap getSdcardBitmap(String url){
		Bitmap bitmap = null;
		File file = new File(url);
		if(file.exists()){
			bitmap = BitmapFactory.decodeFile(url);
		}
		return bitmap;
	}

	/**
	 * Binds the fetched OnlineBook list to rows, reusing row views through ViewHolder tags.
	 */
	public class MyAdapter extends BaseAdapter {

        
        private Bitmap mBitmap;
        private LayoutInflater mInflater;
        private Context mcontext;
        private ArrayList<OnlineBook> mList;
        
        public MyAdapter(Context context) {
            this.mcontext = context;
            mInflater = LayoutInflater.from(mcontext);
        }
        
        public void setList(ArrayList<OnlineBook> list) {
			this.mList = list;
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
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder = null;
        	// A new row inflates the item layout and caches its child views in a ViewHolder on the
        	// tag, so recycled rows skip the findViewById lookups.
        	if(convertView == null) {
        		holder = new ViewHolder();
        		convertView = mInflater.inflate(R.layout.fragment_home_online_item, null);
        		holder.mImg = (ImageView) convertView.findViewById(R.id.book_imageview);
        		holder.textViewBookName = (TextView) convertView.findViewById(R.id.book_name_text);
        		holder.textViewBookClass = (TextView)convertView.findViewById(R.id.book_class_text);
        		holder.textViewBookPrice = (TextView)convertView.findViewById(R.id.book_price_text);
        		holder.item_layout = (RelativeLayout) convertView.findViewById(R.id.online_book_item);
        		
        		convertView.setTag(holder);
        	} else {
        		holder = (ViewHolder) convertView.getTag();
        	}
        	final OnlineBook book = mList.get(position);
        	// The click listener is set again on every bind, so a recycled row opens the book now
        	// at its position rather than the one it showed before.
        	setClick(convertView, holder, position);
        	holder.textViewBookName.setText(getResources().getString(R.string.book_name) + book.getBook_name());
        	holder.textViewBookClass.setText(getResources().getString(R.string.book_class) + book.getBook_class());
        	holder.textViewBookPrice.setText(getResources().getString(R.string.book_price) + String.valueOf(book.getBook_price()));
        	// The static flag is read on each bind, so rows drawn after it changes follow the new
        	// value.
        	if(MainActivityBook.isFree) {
        		holder.textViewBookPrice.setVisibility(View.GONE);
        	} else {
        		holder.textViewBookPrice.setVisibility(View.VISIBLE);
        	}
        	
        	String itemUrl = book.getBook_file();
        	Log.e("kkkk", itemUrl);
        	// The cover URL is the server URL plus the images folder, the book's file name and
        	// .jpg; a book file of abc gives the server URL followed by
        	// /moxieenglishbook/images/abc.jpg.
        	RequestManager.loadImage(GetServerUrl.getUrl() + "/moxieenglishbook/images/" + itemUrl + ".jpg", 
        			RequestManager.getImageListenerForImageView(holder.mImg, mDefaultBitmap, mDefaultBitmap));
            
            return convertView;
        }
        
        private void setClick(View v , ViewHolder holder, int position){
        	final OnlineBook mOnlineBook = mList.get(position);
    	
        	// The tapped book is passed as the onlineBook extra to DownloadActivity.
        	holder.item_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("onlineBook", mOnlineBook);
					intent.setClass(getActivity(), DownloadActivity.class);
					startActivity(intent);
				
				}
			});
        }
    }
	
	/**
	 * Holds one row's child views and is stored on that row's tag.
	 */
	class ViewHolder {
		ImageView mImg;
		TextView textViewBookName;
		TextView textViewBookClass;
		TextView textViewBookPrice;
		RelativeLayout item_layout;
	}
	
	/**
	 * Public, so other code can trigger a reload; the request URL ends in the OnlineType's content
	 * string, and GsonRequest parses the reply into OnlineBookRequest.
	 */
	public void initGsonRequest() {
		GsonRequest<OnlineBook.OnlineBookRequest> request = new GsonRequest<OnlineBook.OnlineBookRequest>(GetServerUrl.getUrl() + "/moxieenglishbook/" + mOnlineType.getContent(), OnlineBook.OnlineBookRequest.class,
				new Response.Listener<OnlineBook.OnlineBookRequest>() {
			@Override
			public void onResponse(OnlineBook.OnlineBookRequest response) {
				// A null response skips the list update, but the loading and failure views are
				// still hidden as on success.
				if(response != null){
					ArrayList<OnlineBook> theBooks = response.book;
					
					adapter.setList(theBooks);
					mListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				// Does nothing when no dialog was ever shown, as on the first load.
				closeProgressDialog();
				load_fail_layout.setVisibility(View.GONE);
				loadingProgressBar.setVisibility(View.GONE);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the list is left untouched, and only the failure layout becomes
				// visible.
				load_fail_layout.setVisibility(View.VISIBLE);
				closeProgressDialog();
				loadingProgressBar.setVisibility(View.GONE);
				Log.e(TAG, error.toString());
			}
		});
	mQueue.add(request);
	}
	
	private void showProgressDialog(String title) {
		mpDialog = new ProgressDialog(getActivity());
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置风格为圆形进度条
		mpDialog.setMessage(title);
		mpDialog.setIndeterminate(false);//设置进度条是否为不明确
		mpDialog.setCancelable(true);//设置进度条是否可以按退回键取消
		mpDialog.show();
	}
	
	private void closeProgressDialog() {
		if (mpDialog != null) {
			mpDialog.dismiss();
		}
	}
}
