/*
 * Fetches a book list from the server endpoint bookclass4.php and shows each book as a row with
 * its name, class, price and a remote cover image; tapping a row opens DownloadActivity.
 * onCreateView binds the views, creates the adapter, takes the shared Volley queue and sends the
 * request at once. The callbacks in initGsonRequest hand the parsed list to MyAdapter and switch
 * the failure layout, spinner and progress dialog. The refresh button sends the same request again
 * behind a dialog, which both callbacks close. MyAdapter uses the enclosing fragment's
 * mDefaultBitmap, getResources() and getActivity() when it binds rows.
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

public class ClassFragmentDBook extends Fragment {

    /**
     * Used only when logging request errors in the error callback.
     */
    private static final String TAG = "HomePayFragment";

    private ListView mListView;
    private RequestQueue mQueue;
    private MyAdapter adapter;
    /**
     * Stays null until the refresh button is first pressed, because the initial load in
     * onCreateView shows no dialog, so closeProgressDialog has to accept null.
     */
    private ProgressDialog mpDialog;
    private LinearLayout load_fail_layout;
    private ProgressBar loadingProgressBar;
    private Button refreshButton;

    // 默认下载图片
    private Bitmap mDefaultBitmap;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_online_book, container, false);
        mListView = (ListView) view.findViewById(R.id.book_list);
        load_fail_layout = (LinearLayout) view.findViewById(R.id.load_fail_layout);
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.loading_pb);
        // The adapter, queue and default cover must be assigned before initGsonRequest runs: the
        // request goes onto mQueue at once, and its callbacks and row binding use adapter,
        // mListView, the two status views and mDefaultBitmap.
        adapter = new MyAdapter(getActivity());
        mQueue = BaseApplication.getHttpQueue();
        // Decoded once here and reused by every row's image listener, rather than decoded for each
        // row.
        mDefaultBitmap = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.cover_txt));
        initGsonRequest();

        refreshButton = (Button) view.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection the refresh stops before any dialog is shown, so no dialog
                // waits for a callback that was never requested.
                if (!ContentActivity.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), "没有连接网络，无法加载数据！", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                // Either callback of the request sent on the next line closes this dialog.
                showProgressDialog("数据加载中");
                initGsonRequest();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This only warns the user: the request was already queued in onCreateView whether or not
        // a network exists, and its error callback shows the failure layout.
        if (!ContentActivity.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), "没有连接网络，无法加载数据！", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    // 从本地SDcard读图片
    private Bitmap getSdcardBitmap(String fileName) {
        // Returns null when no file exists at fileName; BitmapFactory.decodeFile also returns null
        // when the file cannot be decoded.
        Bitmap bitmap = null;
        File file = new File(fileName);
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(fileName);
        }
        return bitmap;
    }

    /**
     * Builds and queues the list request from the GetServerUrl base plus
     * /englishbook/bookclass4.php, with the reply typed as OnlineBook.OnlineBookRequest, whose
     * book field holds the rows. Volley delivers both listeners on the main thread, so they can
     * change views directly.
     */
    private void initGsonRequest() {
        GsonRequest<OnlineBook.OnlineBookRequest> bookGsonRequest = new GsonRequest<>(
                GetServerUrl.getUrl() + "/englishbook/bookclass4.php",
                OnlineBook.OnlineBookRequest.class, new Response.Listener<OnlineBook.OnlineBookRequest>() {

            @Override
            public void onResponse(OnlineBook.OnlineBookRequest response) {
                if (response != null) {
                    ArrayList<OnlineBook> list = response.book;
                    // setList has to come before setAdapter, because once the adapter is attached
                    // the ListView calls getCount, which reads mList.
                    adapter.setList(list);
                    mListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                // This runs even when the response is null, so the dialog and spinner never
                // outlast the request; a null response leaves the list as it was.
                closeProgressDialog();
                load_fail_layout.setVisibility(View.GONE);
                loadingProgressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list keeps what it showed before. A later successful response
                // hides this layout again.
                load_fail_layout.setVisibility(View.VISIBLE);
                closeProgressDialog();
                loadingProgressBar.setVisibility(View.GONE);
                Log.e(TAG, error.toString());
            }
        });
        // 增加Volley请求
        mQueue.add(bookGsonRequest);
    }

    /**
     * Holds a row's child views so that a recycled row skips the findViewById lookups. It is
     * stored on the row with setTag.
     */
    class ViewHolder {
        ImageView mImg;
        TextView textViewBookName, textViewBookClass, textViewBookPrice;
        RelativeLayout item_layout;
    }

    /**
     * Adapter over the server's book list. mList is null until setList is called, and onResponse
     * calls it before it attaches the adapter.
     */
    public class MyAdapter extends BaseAdapter {

        private Context mcontext;
        private LayoutInflater mInflater;
        private ArrayList<OnlineBook> mList;
        private Bitmap mBitmap;

        public MyAdapter(Context context) {
            mcontext = context;
            mInflater = LayoutInflater.from(context);
        }

        public void setList(ArrayList<OnlineBook> mList) {
            this.mList = mList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id, so ids follow the order of whatever list was last
            // set.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // The parent is null here, so the layout parameters on the item layout's root are
                // not applied.
                convertView = mInflater.inflate(
                        R.layout.fragment_home_online_item, null);
                viewHolder.mImg = (ImageView) convertView
                        .findViewById(R.id.book_imageview);
                viewHolder.textViewBookName = (TextView) convertView
                        .findViewById(R.id.book_name_text);
                viewHolder.textViewBookClass = (TextView) convertView
                        .findViewById(R.id.book_class_text);
                viewHolder.textViewBookPrice = (TextView) convertView
                        .findViewById(R.id.book_price_text);
                viewHolder.item_layout = (RelativeLayout ) convertView
                        .findViewById(R.id.online_book_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            OnlineBook book = mList.get(position);
            // The listener is set on every bind, not only when the row is inflated, so a recycled
            // row opens the book now at its position rather than the one it showed before.
            setClick(convertView, viewHolder, position);
            viewHolder.textViewBookName.setText(getResources().getString(R.string.book_name) + book.getBook_name());
            viewHolder.textViewBookClass.setText(getResources().getString(R.string.book_class) + book.getBook_class());
            viewHolder.textViewBookPrice.setText(getResources().getString(R.string.book_price) + String.valueOf(book.getBook_price()));
            // Both branches are needed because a recycled row keeps the visibility its previous
            // book set. Each label is the resource string followed by the value; for example, a
            // price of 12 gives the book_price string followed by "12".
            if (MainActivityBook.isFree) {
                viewHolder.textViewBookPrice.setVisibility(View.GONE);
            } else {
                viewHolder.textViewBookPrice.setVisibility(View.VISIBLE);
            }

            String url = book.getBook_file();
            Log.e("kkkk",url);
            // The cover URL joins the server base, /englishbook/images/, the book_file value and
            // .jpg; for book_file "a1" it ends in /englishbook/images/a1.jpg. mDefaultBitmap is
            // passed as both bitmap arguments of the listener.
            RequestManager.loadImage(GetServerUrl.getUrl() + "/englishbook/images/"+url+".jpg",
                    RequestManager.getImageListenerForImageView(
                    viewHolder.mImg, mDefaultBitmap, mDefaultBitmap));
            return convertView;
        }

        private void setClick(final View convertView, ViewHolder viewHolder,
                             int position) {
            // Declared final so the click handler keeps the book that was at this position when
            // the listener was set.
            final OnlineBook mOnlineBook = mList.get(position);
            viewHolder.item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // putExtra accepts the book only because OnlineBook is Serializable or
                    // Parcelable; the receiving activity must read it under the key "onlineBook".
                    intent.putExtra("onlineBook", mOnlineBook);
                    intent.setClass(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });

        }

    }


    /** 显示等待界面，提示加载数据 */
    private void showProgressDialog(String message) {

        // Each call makes a new dialog and replaces the reference, so closeProgressDialog can
        // close only the latest one. setCancelable(true) lets the user dismiss it with Back while
        // the request is still running.
        mpDialog = new ProgressDialog(getActivity());
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage(message);
        mpDialog.setIndeterminate(false);
        mpDialog.setCancelable(true);
        mpDialog.show();

    }

    private void closeProgressDialog() {

        if (mpDialog != null) {
            mpDialog.dismiss();
        }

    }
}
