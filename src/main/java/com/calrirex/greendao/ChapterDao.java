/*
 * Maps ChapterBean to CHAPTER rows for greenDAO's AbstractDao. bindValues writes an entity into an
 * insert or update statement, readEntity builds one from a cursor row, and the key methods let
 * AbstractDao tie the _id column to ChapterBean.id. All of them rely on the same column order, _id
 * and then TITLE through NEWPATH, as given by the Properties ordinals.
 */
package com.calrirex.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CHAPTER", in the form greenDAO generates. The table ships in the bundled
 * database, so this class never creates it.
 */
public class ChapterDao extends AbstractDao<ChapterBean, Long> {

    public static final String TABLENAME = "CHAPTER";

    /** Properties of entity ChapterBean; read by DaoConfig through reflection. */
    public static class Properties {
        /**
         * Ordinal n is cursor column offset + n and statement binding n + 1; reordering these
         * means changing bindValues and readEntity as well.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property mp3path = new Property(3, String.class, "mp3path", false, "MP3PATH");
        public final static Property menuName = new Property(4, String.class, "menuName", false, "MENU_NAME");
        public final static Property typeName = new Property(5, String.class, "typeName", false, "TYPE_NAME");
        public final static Property newpath = new Property(6, String.class, "newpath", false, "NEWPATH");
    }

    public ChapterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, ChapterBean entity) {
        // Statements are reused, so old bindings are cleared first. A null field is then simply
        // left unbound and is written as SQL NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The array order must follow Properties: index i goes to binding i + 2. For example,
        // content at i = 1 binds to 3, one past its ordinal 2.
        String[] texts = {entity.getTitle(), entity.getContent(), entity.getMp3path(),
                entity.getMenuName(), entity.getTypeName(), entity.getNewpath()};
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                stmt.bindString(i + 2, texts[i]);
            }
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ChapterBean entity) {
        // The platform statement is wrapped so that both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Called with the offset of the _id column; returns null when the row has no id.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public ChapterBean readEntity(Cursor cursor, int offset) {
        ChapterBean entity = new ChapterBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ChapterBean entity, int offset) {
        // Each column is read at offset plus its Properties ordinal, and NULL becomes a null
        // field.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMp3path(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMenuName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTypeName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setNewpath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(ChapterBean entity, long rowId) {
        // Writes SQLite's new row id back, so the entity keeps its key for later updates and
        // deletes.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ChapterBean entity) {
        // Returns null for a null entity or for an entity that has not been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(ChapterBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run updates on existing ChapterBeans.
        return true;
    }
}
