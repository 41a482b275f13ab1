/*
 * Translates FindHistory objects to and from FIND_HISTORY rows for greenDAO, with the same steps
 * as the other DAOs: static table creation and removal for DaoMaster, bindValues for inserts and
 * updates, readEntity for loads at a cursor offset, and a key write-back after insert. Column
 * positions 0 to 2 must agree across Properties, the CREATE TABLE text, the bind indexes and the
 * cursor offsets.
 */
package com.callevex.moyu.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps FindHistory rows to the FIND_HISTORY table, keyed by the Long id stored in "_id".
 */
public class FindHistoryDao extends AbstractDao<FindHistory, Long> {

    public static final String TABLENAME = "FIND_HISTORY";

    /**
     * Properties of entity FindHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Content = new Property(1, String.class, "content", false, "CONTENT");
        /**
         * The Java field localTime is stored in the column LOCAL_TIME; queries must use this
         * Property or that column name, not the field name.
         */
        public final static Property LocalTime = new Property(2, long.class, "localTime", false, "LOCAL_TIME");
    }


    public FindHistoryDao(DaoConfig config) {
        super(config);
    }

    public FindHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // True yields CREATE TABLE IF NOT EXISTS "FIND_HISTORY" (; false yields CREATE TABLE
        // "FIND_HISTORY" (, which fails if the table exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"FIND_HISTORY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONTENT\" TEXT," + // 1: content
                "\"LOCAL_TIME\" INTEGER NOT NULL );"); // 2: localTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FIND_HISTORY\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, FindHistory entity) {
        // Clears leftovers from the last entity bound to this reused statement, so a null content
        // is written as NULL rather than the earlier keyword.
        stmt.clearBindings();

        // A null id binds nothing, so on insert SQLite assigns the next _id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }
        // Always bound at position 3, since LOCAL_TIME is NOT NULL and the field is a primitive
        // long.
        stmt.bindLong(3, entity.getLocalTime());
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, FindHistory entity) {
        // Must bind exactly as the DatabaseStatement overload above does, because either may be
        // used for the same table.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }
        stmt.bindLong(3, entity.getLocalTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id from the first of this entity's columns; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public FindHistory readEntity(Cursor cursor, int offset) {
        // Columns are read at offset + position: with offset 0, content is column 1 and localTime
        // column 2; with offset 4, they are 5 and 6.
        FindHistory entity = new FindHistory(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // content
                cursor.getLong(offset + 2) // localTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FindHistory entity, int offset) {
        // Refills an existing object from the row in place instead of allocating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContent(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLocalTime(cursor.getLong(offset + 2));
    }

    @Override
    public final Long updateKeyAfterInsert(FindHistory entity, long rowId) {
        // SQLite's row id equals _id for this INTEGER PRIMARY KEY table, so the entity gets its
        // stored key here.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FindHistory entity) {
        // Returns null for a null entity, while hasKey throws on one.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FindHistory entity) {
        // False for an entry not yet inserted.
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }

}
