/*
 * Builds a ChapterDao and a MenuDao over the same Database, each with its own DaoConfig. It
 * registers them by entity class, so AbstractDaoSession's class-based methods such as insert and
 * load reach the right DAO. DBController keeps one session per database name.
 */
package com.calrirex.greendao;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The DAOs of one opened database. No identity scope: every query reads fresh entities.
 */
public class DaoSession extends AbstractDaoSession {
    private final ChapterDao chapterDao;
    private final MenuDao menuDao;

    public DaoSession(Database db) {
        super(db);
        chapterDao = new ChapterDao(new DaoConfig(db, ChapterDao.class), this);
        menuDao = new MenuDao(new DaoConfig(db, MenuDao.class), this);
        registerDao(ChapterBean.class, chapterDao);
        registerDao(MenuBean.class, menuDao);
    }

    public ChapterDao getChapterDao() {
        return chapterDao;
    }

    public MenuDao getMenuDao() {
        return menuDao;
    }
}
