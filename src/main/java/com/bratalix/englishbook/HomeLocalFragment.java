/*
 * Lists the books from the content provider in a grid. onResume runs loadBooks, which refills
 * mList from a cursor and notifies MyAdapter, and MyAdapter draws each entry with a cover from
 * getCover. A tap hands the tapped LocalBook to ContentActivity. mList is the one list shared by
 * the adapter and the click listener, so grid positions index it directly.
 */
package com.bratalix.englishbook;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrirex.listen.R;

import java.util.ArrayList;

/**
 * The shelf: the books of ListenBookContentProvider with their covers, reloaded on every resume.
 * A tap opens the book in ContentActivity.
 */
public class HomeLocalFragment extends Fragment {
	private GridView mGridView;
	private MyAdapter adapter;
	private ArrayList<LocalBook> mList = new ArrayList<LocalBook>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_local, container, false);
		mGridView = (GridView) view.findViewById(R.id.local_book_grid);
		adapter = new MyAdapter(getActivity());
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The grid position is the mList index, because the adapter serves mList in order.
				LocalBook book = mList.get(position);
				Intent intent = new Intent();
				// The whole LocalBook goes along as a Serializable extra, with its name sent
				// separately under "val".
				intent.putExtra("readBook", book);
				intent.putExtra("val", book.getBook_name());
				intent.setClass(getActivity(), ContentActivity.class);
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume shows books that were added or changed while another screen
		// was in front.
		loadBooks();
	}

	private void loadBooks() {
		// Clearing first keeps repeated resumes from piling up duplicate entries.
		mList.clear();
		Cursor cursor = getActivity().getContentResolver().query(
				Uri.parse("content://com.kessss.loader.manager.ListenBookContentProvider/books"),
				null, null, null, null);
		// A null cursor, for instance when no such provider is installed, leaves the shelf empty
		// instead of failing.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				LocalBook book = new LocalBook();
				// Columns are looked up by name, so their order in the provider's table does not
				// matter.
				book.setBook_id(cursor.getInt(cursor.getColumnIndex("book_id")));
				book.setBook_name(cursor.getString(cursor.getColumnIndex("book_name")));
				book.setBook_class(cursor.getString(cursor.getColumnIndex("book_class")));
				book.setBook_file(cursor.getString(cursor.getColumnIndex("book_file")));
				book.setBook_read(cursor.getInt(cursor.getColumnIndex("book_read")));
				mList.add(book);
			}
			cursor.close();
		}
		// Without this, the grid would keep the item count of the old list.
		adapter.notifyDataSetChanged();
	}

	/**
	 * The bundled book's cover sits in the data folder as jpgbook.jpg; a downloaded book's cover
	 * sits in its own folder. Returns null when the file is missing or can't be decoded.
	 */
	private Bitmap getCover(LocalBook book) {
		String path;
		// Example: book_file "lesson5" gives DATABASE_PATH/lesson5/lesson5.jpg, while "txtbook"
		// gives DATABASE_PATH/jpgbook.jpg.
		if (book.getBook_file().equals("txtbook")) {
			path = MainActivityBook.DATABASE_PATH + "/jpgbook.jpg";
		} else {
			path = MainActivityBook.DATABASE_PATH + "/" + book.getBook_file() + "/"
					+ book.getBook_file() + ".jpg";
		}
		return BitmapFactory.decodeFile(path);
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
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
			// Rows are recycled, so only a new row is inflated, and every field below is reset for
			// the current book.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.local_book_item, parent, false);
			}
			LocalBook book = mList.get(position);
			ImageView cover = (ImageView) convertView.findViewById(R.id.local_book_cover);
			TextView name = (TextView) convertView.findViewById(R.id.local_book_name);
			name.setText(book.getBook_name());
			Bitmap bitmap = getCover(book);
			if (bitmap != null) {
				cover.setImageBitmap(bitmap);
			} else {
				// The fallback must be set explicitly because rows are recycled; otherwise a book
				// without a cover would show the image of the book drawn there before.
				cover.setImageResource(R.drawable.cover_txt);
			}
			return convertView;
		}
	}
}
