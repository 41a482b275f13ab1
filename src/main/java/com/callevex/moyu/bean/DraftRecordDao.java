/*
 * Translates DraftRecord objects to and from DRAFT_RECORD rows for greenDAO. DaoMaster calls
 * createTable and dropTable. Inserts and updates go through bindValues, loads go through
 * readEntity at a cursor offset, and after an insert updateKeyAfterInsert copies the new row id
 * into the entity. The column order in Properties, the CREATE TABLE text, the bind positions and
 * the cursor offsets must stay in step; a column added to one and not the others shifts every
 * value after it.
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
 * Maps DraftRecord rows to the DRAFT_RECORD table, keyed by the Long id stored in "_id".
 */
public class DraftRecordDao extends AbstractDao<DraftRecord, Long> {

    /**
     * Must match the quoted table name in the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "DRAFT_RECORD";

    /**
     * Properties of entity DraftRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position. Binding uses position + 1 (id binds at 1)
         * and reading uses offset + position. The true flag marks the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property Topicname = new Property(3, String.class, "topicname", false, "TOPICNAME");
        public final static Property Imglist = new Property(4, String.class, "imglist", false, "IMGLIST");
        public final static Property Location = new Property(5, String.class, "location", false, "LOCATION");
        public final static Property Longitude = new Property(6, String.class, "longitude", false, "LONGITUDE");
        public final static Property Latitude = new Property(7, String.class, "latitude", false, "LATITUDE");
        /**
         * Declared as int.class, which is why its column is NOT NULL and is read without a null
         * check.
         */
        public final static Property Pravite = new Property(8, int.class, "pravite", false, "PRAVITE");
    }


    /**
     * A DAO built from just a config has no DaoSession behind it; DaoSession itself uses the
     * two-argument form.
     */
    public DraftRecordDao(DaoConfig config) {
        super(config);
    }

    public DraftRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The trailing space in "IF NOT EXISTS " lets the concatenation read CREATE TABLE IF NOT
        // EXISTS "DRAFT_RECORD" (; with false it reads CREATE TABLE "DRAFT_RECORD" (.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT makes SQLite hand out ids larger than any it has used in this table
        // before, so a deleted draft's id is not given to a new row.
        db.execSQL("CREATE TABLE " + constraint + "\"DRAFT_RECORD\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"CONTENT\" TEXT," + // 2: content
                "\"TOPICNAME\" TEXT," + // 3: topicname
                "\"IMGLIST\" TEXT," + // 4: imglist
                "\"LOCATION\" TEXT," + // 5: location
                "\"LONGITUDE\" TEXT," + // 6: longitude
                "\"LATITUDE\" TEXT," + // 7: latitude
                "\"PRAVITE\" INTEGER NOT NULL );"); // 8: pravite
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true gives DROP TABLE IF EXISTS "DRAFT_RECORD", which does nothing when the
        // table is absent; false fails on a missing table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DRAFT_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, DraftRecord entity) {
        // Statements are reused between entities, and null fields are skipped below rather than
        // bound. Clearing first makes a skipped parameter NULL instead of the previous entity's
        // value.
        stmt.clearBindings();

        // A null id leaves parameter 1 as NULL, so on insert SQLite picks the next _id itself.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }

        String topicname = entity.getTopicname();
        if (topicname != null) {
            stmt.bindString(4, topicname);
        }

        String imglist = entity.getImglist();
        if (imglist != null) {
            stmt.bindString(5, imglist);
        }

        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(6, location);
        }

        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(7, longitude);
        }

        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(8, latitude);
        }
        // pravite is always bound, because its column is NOT NULL and the field cannot be null.
        stmt.bindLong(9, entity.getPravite());
    }

    /**
     * The same binding for Android's own statement type; the two overloads must stay identical, or
     * rows would differ depending on which statement type greenDAO uses.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, DraftRecord entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }

        String topicname = entity.getTopicname();
        if (topicname != null) {
            stmt.bindString(4, topicname);
        }

        String imglist = entity.getImglist();
        if (imglist != null) {
            stmt.bindString(5, imglist);
        }

        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(6, location);
        }

        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(7, longitude);
        }

        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(8, latitude);
        }
        stmt.bindLong(9, entity.getPravite());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so the key is read from
        // the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DraftRecord readEntity(Cursor cursor, int offset) {
        // Each column is read at offset + its position. With offset 0, title comes from column 1
        // and pravite from column 8; with offset 5, they come from 6 and 13.
        DraftRecord entity = new DraftRecord(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // content
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // topicname
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // imglist
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // location
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // longitude
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // latitude
                cursor.getInt(offset + 8) // pravite
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DraftRecord entity, int offset) {
        // Overwrites every field of an existing object in place, including setting fields to null
        // where the row has NULL, instead of making a new DraftRecord.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTopicname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImglist(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLocation(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLongitude(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLatitude(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPravite(cursor.getInt(offset + 8));
    }

    @Override
    public final Long updateKeyAfterInsert(DraftRecord entity, long rowId) {
        // For an INTEGER PRIMARY KEY column SQLite's row id is the _id value, so the returned
        // rowId is the draft's new key; the entity then counts as stored.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DraftRecord entity) {
        // Tolerates a null entity by returning null, whereas hasKey below dereferences the entity
        // and throws on null.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DraftRecord entity) {
        // False for a draft with no id yet, that is, one that has not been inserted.
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // True allows greenDAO to issue UPDATEs for drafts as well as inserts and deletes.
        return true;
    }

}
