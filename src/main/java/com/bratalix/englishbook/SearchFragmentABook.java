/*
 * Provides the search page of the book pager: a keyword box plus search and refresh buttons that
 * both post the text to the server's searchbook.php through the application's Volley queue. A
 * reply containing "success" is parsed with fastjson into OnlineBook.OnlineBookRequest, and its
 * book list is handed to MyAdapter and shown in the ListView. Each row loads a cover image from
 * the server and opens DownloadActivity when tapped. The progress dialog opened before a request
 * is closed by both the success and error listeners, which also switch the load-failure layout and
 * the loading bar.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrirex.listen.BaseApplication;
import com.calrirex.listen.R;
import com.spread.volley.RequestManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchFragmentABook extends Fragment {

    private static final String TAG = "SearchFragmentA";
    private ListView mListView;
    private Bitmap mDefaultBitmap;
    private MyAdapter adapter;
    private RequestQueue mQueue;
    private ProgressDialog mpDialog;
    private EditText input;
    private Button searchButton;
    private LinearLayout load_fail_layout;
    private ProgressBar loadingProgressBar;
    private Button refreshButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container,
                false);
        mListView = (ListView) rootView.findViewById(R.id.book_list);
        load_fail_layout = (LinearLayout) rootView
                .findViewById(R.id.load_fail_layout);
        loadingProgressBar = (ProgressBar) rootView
                .findViewById(R.id.loading_pb);
        input = (EditText) rootView.findViewById(R.id.input_text);
        // The adapter is created empty and set on the list only after a reply calls setList,
        // because getCount reads mList and would fail while it is still null.
        adapter = new MyAdapter(getActivity());
        // The application's queue, used by initGsonRequest and getSearchResult.
        mQueue = BaseApplication.getHttpQueue();

        // Placeholder cover decoded once here and passed as both bitmap arguments of the image
        // listener for every row.
        mDefaultBitmap = BitmapFactory.decodeStream(getResources()
                .openRawResource(R.drawable.cover_txt));

        refreshButton = (Button) rootView.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isNetConnecting = ContentActivity
                        .isNetworkAvailable(getActivity());
                if (!isNetConnecting) {
                    Toast.makeText(getActivity(), "没有连接网络，无法加载数据！",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Unlike search, refresh sends whatever is in the box without a length check,
                    // even an empty string.
                    String input_text = input.getText().toString();
                    showProgressDialog("数据加载中");
                    getSearchResult(input_text);
                }
            }
        });

        searchButton = (Button) rootView.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isNetConnected = ContentActivity
                        .isNetworkAvailable(getActivity());
                if (!isNetConnected) {
                    Toast.makeText(getActivity(), "没有连接网络，无法加载数据！",
                            Toast.LENGTH_SHORT).show();
                } else {
                    String input_text = input.getText().toString();
                    // An empty box only shows a toast; no dialog is opened and no request is sent.
                    if (input_text.length() > 0) {
                        showProgressDialog("数据加载中");
                        getSearchResult(input_text);
                    } else {
                        Toast.makeText(getActivity(), "书名不能为空！",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only warns; nothing is loaded here, so the list keeps whatever the last reply filled in.
        boolean isNetConnecting = ContentActivity
                .isNetworkAvailable(getActivity());
        if (!isNetConnecting) {
            Toast.makeText(getActivity(), "没有连接网络，无法加载数据！",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns the decoded bitmap for a file path, or null when the file is missing or
     * BitmapFactory cannot decode it.
     */
    private Bitmap getSdcardBitmap(String fileName) {
        File imageFile = new File(fileName);
        if (imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(fileName);
            if (bitmap == null) {
                return null;
            } else {
                return bitmap;
            }
        } else {
            return null;
        }

    }

    /**
     * 获取列表数据（使用Gson解析）
     */
    private void initGsonRequest() {
        // Fetches the list from bookclass1.php through a GsonRequest that parses the reply into
        // OnlineBook.OnlineBookRequest; a null result leaves the list as it was but still closes
        // the dialog and hides the failure layout.
        String url = GetServerUrl.getUrl() + "/bookstore/bookclass1.php";
        GsonRequest<OnlineBook.OnlineBookRequest> gsonRequest = new GsonRequest<OnlineBook.OnlineBookRequest>(
                url, OnlineBook.OnlineBookRequest.class,
                new Response.Listener<OnlineBook.OnlineBookRequest>() {
                    @Override
                    public void onResponse(OnlineBook.OnlineBookRequest result) {
                        if (result != null) {
                            ArrayList<OnlineBook> bookList = result.book;
                            adapter.setList(bookList);
                            mListView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                        closeProgressDialog();
                        load_fail_layout.setVisibility(View.GONE);
                        loadingProgressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the failure layout is shown and the error is logged, with no toast,
                // unlike getSearchResult.
                load_fail_layout.setVisibility(View.VISIBLE);
                closeProgressDialog();
                loadingProgressBar.setVisibility(View.GONE);
                Log.e(TAG, error.toString());
            }
        });
        mQueue.add(gsonRequest);
    }

    /**
     * 搜索结果
     * @param key_name
     */
    private void getSearchResult(final String key_name) {
        // Posts the search term as the form field keyname to searchbook.php.
        String url = GetServerUrl.getUrl() + "/bookstore/searchbook.php";
        // Filled only inside getParams, which Volley calls when it builds the POST body, so
        // key_name and this map are captured as finals.
        final Map<String, String> params = new HashMap<String, String>();
        final StringRequest jsonRequest = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Checks the raw text for the substring "success" before parsing; any other reply
                // leaves the current list untouched, yet the dialog is still closed and the
                // failure layout hidden below.
                if (response.contains("success")){
                    OnlineBook.OnlineBookRequest result = JSON.parseObject(response, OnlineBook.OnlineBookRequest.class);
                    ArrayList<OnlineBook> bookList = result.book;
                    adapter.setList(bookList);
                    mListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // An empty book list still replaces the old rows, so the list clears, and a
                    // toast says no book was found.
                    if (bookList.size()<1){
                        Toast.makeText(BaseApplication.getInstance(),
                                "没有找到书籍！", Toast.LENGTH_SHORT).show();
                    }
                }
                closeProgressDialog();
                load_fail_layout.setVisibility(View.GONE);
                loadingProgressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors show the failure layout and a toast instead of changing
                // the list.
                load_fail_layout.setVisibility(View.VISIBLE);
                closeProgressDialog();
                loadingProgressBar.setVisibility(View.GONE);
                Toast.makeText(BaseApplication.getInstance(),
                        "网络连接失败！", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                params.put("keyname", key_name);
                return params;
            }
        };
        mQueue.add(jsonRequest);
    }


    /**
     * List adapter over the OnlineBook entries last passed to setList; setList only swaps the
     * reference, so callers must call notifyDataSetChanged afterwards, as both responses do.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mcontext;
        private ArrayList<OnlineBook> mList;
        private Bitmap mBitmap;

        public MyAdapter(Context context) {
            mcontext = context;
            mInflater = LayoutInflater.from(mcontext);
        }

        public void setList(ArrayList<OnlineBook> bookList) {
            mList = bookList;
        }

        public int getCount() {
            // Requires setList to have been called first; mList is null until then.
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a row is inflated and its views looked up only once, then the
            // ViewHolder kept in its tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.fragment_home_online_item, null);
                // ImageView
                holder.mImg = (ImageView) convertView
                        .findViewById(R.id.book_imageview);
                // TextView:书名、类别、价格
                holder.textViewBookName = (TextView) convertView
                        .findViewById(R.id.book_name_text);
                holder.textViewBookClass = (TextView) convertView
                        .findViewById(R.id.book_class_text);
                holder.textViewBookPrice = (TextView) convertView
                        .findViewById(R.id.book_price_text);
                // 跳转到书籍详情
                holder.item_layout = (RelativeLayout) convertView
                        .findViewById(R.id.online_book_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final OnlineBook mBook = mList.get(position);

            // The listener is rebound on every call so a recycled row opens the book now at this
            // position, not the one it showed before.
            setClick(convertView, holder, position);

            // 名称、价格、类别
            holder.textViewBookName.setText(getResources().getString(
                    R.string.book_name)
                    + mBook.getBook_name());
            holder.textViewBookClass.setText(getResources().getString(
                    R.string.book_class)
                    + mBook.getBook_class());

            holder.textViewBookPrice.setText(getResources().getString(
                    R.string.book_price)
                    + String.valueOf(mBook.getBook_price()));

            // The price row follows MainActivityBook.isFree and is hidden while that flag is true.
            if (MainActivityBook.isFree){
                holder.textViewBookPrice.setVisibility(View.GONE);
            }else{
                holder.textViewBookPrice.setVisibility(View.VISIBLE);
            }

            String file_name = mBook.getBook_file();
            Log.e("kkkk", file_name);
            // 封面图片
            RequestManager.loadImage(GetServerUrl.getUrl() + "/bookstore/images/"+file_name+".jpg",
                            RequestManager.getImageListenerForImageView(
                            holder.mImg, mDefaultBitmap, mDefaultBitmap));

            return convertView;
        }

        /**
         * Captures the OnlineBook at position p and starts DownloadActivity with it as the
         * onlineBook extra, which requires OnlineBook to be a type an Intent can carry.
         */
        private void setClick(View v, ViewHolder holder, int p) {
            final OnlineBook mOnlineBook = mList.get(p);
            // 书籍详情
            holder.item_layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("onlineBook", mOnlineBook);
                    intent.setClass(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });

        }
    }

    /**
     * ViewHolder
     */
    class ViewHolder {
        /**
         * Views of one row, looked up once when the row is inflated and kept in its tag.
         */
        ImageView mImg;
        TextView textViewBookName, textViewBookClass, textViewBookPrice;
        RelativeLayout item_layout;
    }

    /**
     * A new dialog is made on every call and stored in mpDialog; the user can cancel it with back,
     * and closeProgressDialog dismisses the one stored last.
     */
    private void showProgressDialog(String message) {
        mpDialog = new ProgressDialog(getActivity());
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage(message);
        mpDialog.setIndeterminate(false);
        mpDialog.setCancelable(true);
        mpDialog.show();
    }

    private void closeProgressDialog() {
        // mpDialog is null until showProgressDialog first runs, so a reply that arrives before any
        // dialog was shown skips the dismiss.
        if (mpDialog != null) {
            mpDialog.dismiss();
        }
    }
}
