/*
 * Lists online books from one fixed server endpoint, bookclass3.php, in a ListView whose rows open
 * DownloadActivity. onCreateView inflates the layout, creates the adapter and starts the request
 * at once; the refresh button repeats it behind a progress dialog when the network check passes. A
 * successful reply gives the book list to MyAdapter and only then attaches the adapter, while an
 * error shows the failure layout; both paths hide the progress bar and any dialog. Rows show the
 * name, the class and, unless MainActivityBook.isFree is set, the price, and they load a cover
 * from the server with a shared default bitmap.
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

public class ClassFragmentCBook extends Fragment {
	private ListView mListView;
	private MyAdapter adapter;
	private RequestQueue mQueue;
	private Bitmap mDefaultBitmap;
	private LinearLayout load_fail_layout;
	private ProgressBar loadingProgressBar;
	private Button refreshButton;
	private static final String TAG = "HomePayFragment";
	/**
	 * Exists only after a refresh tap; the first load shows loadingProgressBar and no dialog.
	 */
	private ProgressDialog mpDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_home_online_book, container, false);
		mListView = (ListView) view.findViewById(R.id.book_list);
		load_fail_layout = (LinearLayout) view.findViewById(R.id.load_fail_layout);
		loadingProgressBar = (ProgressBar) view.findViewById(R.id.loading_pb);
		// Not attached to the ListView until a response arrives, since getCount would read a list
		// that is still null.
		adapter = new MyAdapter(getActivity());
		mQueue = BaseApplication.getHttpQueue();
		// One decoded bitmap serves every row as both the placeholder and the failure cover.
		mDefaultBitmap = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.cover_txt));
		
		// The first request is sent without checking the network.
		initGsonRequest();
		refreshButton = (Button) view.findViewById(R.id.refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no network a toast is shown and nothing is requested, so the list keeps its
				// last contents.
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
		// A resume only warns about a missing network and does not request data again.
		if (!ContentActivity.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(),"没有连接网络，无法加载数据！", Toast.LENGTH_SHORT).show();
		} 
	}

	/**
	 * Returns null when nothing exists at the path; otherwise it returns whatever BitmapFactory
	 * decodes from the file.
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
	 * Adapts the OnlineBook list to item rows and recycles row views through ViewHolder tags.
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
        	// A new row inflates its layout once and stores its child views in a ViewHolder on the
        	// tag; a recycled row reads them back from the tag.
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
        	// The listener is rebound on every call so that recycled rows open the book at their
        	// current position.
        	setClick(convertView, holder, position);
        	holder.textViewBookName.setText(getResources().getString(R.string.book_name) + book.getBook_name());
        	holder.textViewBookClass.setText(getResources().getString(R.string.book_class) + book.getBook_class());
        	holder.textViewBookPrice.setText(getResources().getString(R.string.book_price) + String.valueOf(book.getBook_price()));
        	// The price line hides or shows by the value of MainActivityBook.isFree at the moment
        	// the row is bound.
        	if(MainActivityBook.isFree) {
        		holder.textViewBookPrice.setVisibility(View.GONE);
        	} else {
        		holder.textViewBookPrice.setVisibility(View.VISIBLE);
        	}
        	
        	String itemUrl = book.getBook_file();
        	Log.e("kkkk", itemUrl);
        	// Builds the cover URL from the server URL, the images folder, the book file name and
        	// .jpg, so a file name of abc ends in /moxieenglishbook/images/abc.jpg.
        	RequestManager.loadImage(GetServerUrl.getUrl() + "/moxieenglishbook/images/" + itemUrl+ ".jpg", 
        			RequestManager.getImageListenerForImageView(holder.mImg, mDefaultBitmap, mDefaultBitmap));
            
            return convertView;
        }
        
        private void setClick(View v , ViewHolder holder, int position){
        	final OnlineBook mOnlineBook = mList.get(position);
    	
        	// Tapping the row sends the whole book to DownloadActivity as the onlineBook extra.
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
	 * Cache of one row's child views, kept on the row's tag.
	 */
	class ViewHolder {
		ImageView mImg;
		TextView textViewBookName;
		TextView textViewBookClass;
		TextView textViewBookPrice;
		RelativeLayout item_layout;
	}
	
	/**
	 * Unlike the OnlineType-driven variant, the endpoint here is fixed; the JSON reply is parsed
	 * into OnlineBookRequest and its book list feeds the adapter.
	 */
	private void initGsonRequest() {
		GsonRequest<OnlineBook.OnlineBookRequest> request = new GsonRequest<OnlineBook.OnlineBookRequest>(GetServerUrl.getUrl() + "/moxieenglishbook/bookclass3.php", OnlineBook.OnlineBookRequest.class,
				new Response.Listener<OnlineBook.OnlineBookRequest>() {
			@Override
			public void onResponse(OnlineBook.OnlineBookRequest response) {
				// When the response is null the list is not touched, yet the progress and failure
				// views are still cleared.
				if(response != null){
					ArrayList<OnlineBook> theBooks = response.book;
					
					adapter.setList(theBooks);
					mListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				// Has no effect if no dialog was created, which is the case for the initial load.
				closeProgressDialog();
				load_fail_layout.setVisibility(View.GONE);
				loadingProgressBar.setVisibility(View.GONE);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The failure layout is revealed and the existing list, if any, stays in place.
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
