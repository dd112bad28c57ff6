package com.calrirex.greendao;

import android.database.sqlite.SQLiteDatabase;

import com.calrirex.listen.HomePage;

import org.greenrobot.greendao.database.StandardDatabase;

/**
 * Opens a database that HomePage unzipped into {@link HomePage#DB_PATH}. The tables come with the
 * file, so nothing is created or dropped here. Each call opens the file afresh, so a copy that
 * replaced it is always what is read.
 */
public class DBController {

    public static DaoSession getDaoSession(String dbName) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(HomePage.DB_PATH + dbName, null,
                SQLiteDatabase.OPEN_READWRITE);
        return new DaoSession(new StandardDatabase(db));
    }
}
