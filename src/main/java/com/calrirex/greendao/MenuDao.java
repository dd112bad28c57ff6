/*
 * Maps MenuBean to MENU rows for greenDAO's AbstractDao. bindValues writes an entity into a
 * statement, readEntity builds one from a cursor row, and the key methods tie the _id column to
 * MenuBean.id. All of them rely on the column order _id, MENU_NAME, TYPE_NAME, as given by the
 * Properties ordinals.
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
 * DAO for table "MENU", in the form greenDAO generates. The table ships in the bundled database,
 * so this class never creates it.
 */
public class MenuDao extends AbstractDao<MenuBean, Long> {

    public static final String TABLENAME = "MENU";

    /** Properties of entity MenuBean; read by DaoConfig through reflection. */
    public static class Properties {
        /**
         * Ordinal n is cursor column offset + n and statement binding n + 1.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property menuName = new Property(1, String.class, "menuName", false, "MENU_NAME");
        public final static Property typeName = new Property(2, String.class, "typeName", false, "TYPE_NAME");
    }

    public MenuDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, MenuBean entity) {
        // Clearing first matters because statements are reused. A null field stays unbound and is
        // stored as SQL NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String menuName = entity.getMenuName();
        if (menuName != null) {
            // Binding 2 is ordinal 1, MENU_NAME; binding 3 below is TYPE_NAME.
            stmt.bindString(2, menuName);
        }
        String typeName = entity.getTypeName();
        if (typeName != null) {
            stmt.bindString(3, typeName);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MenuBean entity) {
        // Shares the single binding routine through a wrapper around the platform statement.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public MenuBean readEntity(Cursor cursor, int offset) {
        MenuBean entity = new MenuBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MenuBean entity, int offset) {
        // The columns are read at offset, offset + 1 and offset + 2, and NULL becomes null.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setMenuName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTypeName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(MenuBean entity, long rowId) {
        // Keeps the new row id on the entity so that later updates and deletes can find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MenuBean entity) {
        // Returns null for a null entity or for one that has not been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(MenuBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
