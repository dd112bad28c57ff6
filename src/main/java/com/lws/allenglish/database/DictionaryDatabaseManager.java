/*
 * Keeps bookmarked words in a single SQLite table; each static method opens its own connection and
 * closes it when done. The UNIQUE word column together with CONFLICT_REPLACE keeps one row per
 * word, and ordering by _id descending lists the most recently saved words first.
 */
package com.lws.allenglish.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local database of bookmarked words (dictionary.db, table bookmark), newest first.
 */
public class DictionaryDatabaseManager extends SQLiteOpenHelper {

    /**
     * Private, so callers go through the static methods.
     */
    private DictionaryDatabaseManager(Context context) {
        super(context, "dictionary.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT, word TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens (and creates on first use) the bookmarks database. */
    public static SQLiteDatabase openDatabase(Context context) {
        return new DictionaryDatabaseManager(context.getApplicationContext()).getWritableDatabase();
    }

    /** Keeps the word; a word kept again moves to the top. */
    public static void addBookmark(Context context, String word) {
        SQLiteDatabase db = openDatabase(context);
        ContentValues values = new ContentValues();
        values.put("word", word);
        // Replace deletes the old row and inserts a fresh one with a higher _id. Saving apple (1),
        // then pear (2), then apple again gives apple (3) listed above pear.
        db.insertWithOnConflict("bookmark", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public static List<String> getBookmarks(Context context) {
        SQLiteDatabase db = openDatabase(context);
        Cursor cursor = db.query("bookmark", new String[]{"word"}, null, null, null, null, "_id DESC");
        // An empty table gives an empty list, not null.
        List<String> words = new ArrayList<>();
        while (cursor.moveToNext()) {
            words.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return words;
    }
}
