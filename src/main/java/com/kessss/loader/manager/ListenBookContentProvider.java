/*
 * Stores the bookshelf in a SQLite table behind a ContentProvider. The UriMatcher splits calls
 * between the whole table and a single book. query serves both, insert accepts only the table URI
 * and update only the single-book URI. DBHelper creates the table on first open and seeds it with
 * one bundled book row.
 */
package com.kessss.loader.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The books on the shelf. "books" inserts and lists all; "book/<book_file>" finds one book by
 * its file, and an update of "book/<book_id>" changes that book's row.
 */
public class ListenBookContentProvider extends ContentProvider {
	public static final String AUTHORITY = "com.kessss.loader.manager.ListenBookContentProvider";
	private static final String TABLE = "books";
	private static final int BOOKS = 1;
	private static final int BOOK = 2;
	/**
	 * NO_MATCH makes any other URI match as -1, which query, insert and update turn into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		matcher.addURI(AUTHORITY, "books", BOOKS);
		// The * matches one segment of any text, so book/txtbook and book/3 both reach BOOK.
		matcher.addURI(AUTHORITY, "book/*", BOOK);
	}

	private DBHelper dbHelper;

	private static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			// Version 1; onUpgrade is empty, so raising the version would leave the existing table
			// untouched.
			super(context, "listenbook.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (book_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "book_name TEXT, book_class TEXT, book_file TEXT, book_read INTEGER, book_load INTEGER)");
			// The bundled book that MainActivityBook copies from res/raw.
			ContentValues values = new ContentValues();
			values.put("book_name", "英语短文");
			values.put("book_class", "短文");
			values.put("book_file", "txtbook");
			values.put("book_read", 1);
			values.put("book_load", 1);
			db.insert(TABLE, null, values);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		switch (matcher.match(uri)) {
		case BOOKS:
			// The whole-table case honours the caller's selection; the single-book case below
			// ignores it and filters on book_file instead.
			return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		case BOOK:
			return db.query(TABLE, projection, "book_file = ?",
					new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (matcher.match(uri) != BOOKS) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
		// Observers of the books URI are told that a row was added.
		getContext().getContentResolver().notifyChange(uri, null);
		// The returned URI carries the new row id, which is the value update reads as book_id.
		return Uri.parse("content://" + AUTHORITY + "/book/" + id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (matcher.match(uri) != BOOK) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		// Matches on book_id, not on book_file as query does, and ignores the caller's selection.
		return dbHelper.getWritableDatabase().update(TABLE, values, "book_id = ?",
				new String[]{uri.getLastPathSegment()});
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
