package com.calrirex.greendao;

import android.database.sqlite.SQLiteDatabase;

import com.calrirex.listen.HomePage;

import org.greenrobot.greendao.database.StandardDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens a database that HomePage unzipped into {@link HomePage#DB_PATH}, once, and keeps its
 * session for the later calls. The tables come with the file, so nothing is created or dropped.
 */
public class DBController {
    private static final Map<String, DaoSession> sessions = new HashMap<>();

    public static synchronized DaoSession getDaoSession(String dbName) {
        DaoSession session = sessions.get(dbName);
        if (session == null || !((SQLiteDatabase) session.getDatabase().getRawDatabase()).isOpen()) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(HomePage.DB_PATH + dbName, null,
                    SQLiteDatabase.OPEN_READWRITE);
            session = new DaoSession(new StandardDatabase(db));
            sessions.put(dbName, session);
        }
        return session;
    }
}
