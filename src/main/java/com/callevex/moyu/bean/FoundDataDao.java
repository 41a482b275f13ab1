/*
 * Maps FoundData objects to rows of the FOUND_DATA SQLite table for greenDAO's AbstractDao, keyed
 * by a Long row id. createTable and dropTable manage the schema. The two bindValues overloads copy
 * an entity's fields into an insert or update statement, and readKey and the readEntity methods
 * copy a cursor row back. All of these share one column order, fixed by the Properties ordinals 0
 * to 13, so the table definition, the bind indexes (ordinal plus one) and the cursor offsets must
 * change together. After an insert, updateKeyAfterInsert stores the new row id in the entity,
 * which getKey and hasKey then report.
 */
package com.callevex.moyu.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

public class FoundDataDao extends AbstractDao<FoundData, Long> {

    /**
     * Table name for this DAO; it matches the quoted literal in createTable and dropTable, so a
     * rename has to change all three.
     */
    public static final String TABLENAME = "FOUND_DATA";

    /**
     * Properties of entity FoundData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives its ordinal, Java type, field name, whether it is the primary key,
         * and column name; only MId is the key, and it maps to the _id column.
         */
        public final static Property MId = new Property(0, Long.class, "mId", true, "_id");
        public final static Property MFoundId = new Property(1, Long.class, "mFoundId", false, "M_FOUND_ID");
        public final static Property MCompanyId = new Property(2, Long.class, "mCompanyId", false, "M_COMPANY_ID");
        public final static Property MUid = new Property(3, Long.class, "mUid", false, "M_UID");
        public final static Property MNickname = new Property(4, String.class, "mNickname", false, "M_NICKNAME");
        public final static Property MFaceurl = new Property(5, String.class, "mFaceurl", false, "M_FACEURL");
        public final static Property MContent = new Property(6, String.class, "mContent", false, "M_CONTENT");
        /**
         * The primitive int and long properties match the NOT NULL columns in createTable, while
         * the Long and String ones are nullable.
         */
        public final static Property MLoveNum = new Property(7, int.class, "mLoveNum", false, "M_LOVE_NUM");
        public final static Property MCreateTime = new Property(8, long.class, "mCreateTime", false, "M_CREATE_TIME");
        public final static Property MOssImgUrl = new Property(9, String.class, "mOssImgUrl", false, "M_OSS_IMG_URL");
        public final static Property MHitLoveId = new Property(10, long.class, "mHitLoveId", false, "M_HIT_LOVE_ID");
        public final static Property MCommentNum = new Property(11, int.class, "mCommentNum", false, "M_COMMENT_NUM");
        public final static Property MTopic = new Property(12, String.class, "mTopic", false, "M_TOPIC");
        public final static Property MSystemOpen = new Property(13, int.class, "mSystemOpen", false, "M_SYSTEM_OPEN");
    }


    /**
     * Constructor without a session; the second constructor also hands a DaoSession to
     * AbstractDao.
     */
    public FoundDataDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }

    public FoundDataDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS "FOUND_DATA" (...), so
        // calling it when the table already exists does nothing instead of raising an SQL error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Because _id is INTEGER PRIMARY KEY, SQLite uses it as the row id, and AUTOINCREMENT
        // keeps new ids above any id used before, even after deletes.
        db.execSQL("CREATE TABLE " + constraint + "\"FOUND_DATA\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: mId
                "\"M_FOUND_ID\" INTEGER," + // 1: mFoundId
                "\"M_COMPANY_ID\" INTEGER," + // 2: mCompanyId
                "\"M_UID\" INTEGER," + // 3: mUid
                "\"M_NICKNAME\" TEXT," + // 4: mNickname
                "\"M_FACEURL\" TEXT," + // 5: mFaceurl
                "\"M_CONTENT\" TEXT," + // 6: mContent
                "\"M_LOVE_NUM\" INTEGER NOT NULL ," + // 7: mLoveNum
                "\"M_CREATE_TIME\" INTEGER NOT NULL ," + // 8: mCreateTime
                "\"M_OSS_IMG_URL\" TEXT," + // 9: mOssImgUrl
                "\"M_HIT_LOVE_ID\" INTEGER NOT NULL ," + // 10: mHitLoveId
                "\"M_COMMENT_NUM\" INTEGER NOT NULL ," + // 11: mCommentNum
                "\"M_TOPIC\" TEXT," + // 12: mTopic
                "\"M_SYSTEM_OPEN\" INTEGER NOT NULL );"); // 13: mSystemOpen
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FOUND_DATA\"";
        db.execSQL(sql);
    }

    /**
     * Binds each field to its 1-based parameter index, one above its Properties ordinal, so mId
     * goes to 1 and mSystemOpen to 14. Null object fields are skipped, which leaves that parameter
     * NULL; a null mId therefore lets SQLite assign the row id on insert.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, FoundData entity) {
        // The statement may be reused for many entities, so old bindings are cleared first;
        // without this a null field would keep the previous entity's value instead of becoming
        // NULL.
        stmt.clearBindings();

        Long mId = entity.getMId();
        if (mId != null) {
            stmt.bindLong(1, mId);
        }

        Long mFoundId = entity.getMFoundId();
        if (mFoundId != null) {
            stmt.bindLong(2, mFoundId);
        }

        Long mCompanyId = entity.getMCompanyId();
        if (mCompanyId != null) {
            stmt.bindLong(3, mCompanyId);
        }

        Long mUid = entity.getMUid();
        if (mUid != null) {
            stmt.bindLong(4, mUid);
        }

        String mNickname = entity.getMNickname();
        if (mNickname != null) {
            stmt.bindString(5, mNickname);
        }

        String mFaceurl = entity.getMFaceurl();
        if (mFaceurl != null) {
            stmt.bindString(6, mFaceurl);
        }

        String mContent = entity.getMContent();
        if (mContent != null) {
            stmt.bindString(7, mContent);
        }
        // Primitive fields are bound without a null check, matching their NOT NULL columns.
        stmt.bindLong(8, entity.getMLoveNum());
        stmt.bindLong(9, entity.getMCreateTime());

        String mOssImgUrl = entity.getMOssImgUrl();
        if (mOssImgUrl != null) {
            stmt.bindString(10, mOssImgUrl);
        }
        stmt.bindLong(11, entity.getMHitLoveId());
        stmt.bindLong(12, entity.getMCommentNum());

        String mTopic = entity.getMTopic();
        if (mTopic != null) {
            stmt.bindString(13, mTopic);
        }
        stmt.bindLong(14, entity.getMSystemOpen());
    }

    /**
     * Same bindings as the DatabaseStatement overload, for a raw Android SQLiteStatement; both
     * overloads must keep identical indexes.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, FoundData entity) {
        stmt.clearBindings();

        Long mId = entity.getMId();
        if (mId != null) {
            stmt.bindLong(1, mId);
        }

        Long mFoundId = entity.getMFoundId();
        if (mFoundId != null) {
            stmt.bindLong(2, mFoundId);
        }

        Long mCompanyId = entity.getMCompanyId();
        if (mCompanyId != null) {
            stmt.bindLong(3, mCompanyId);
        }

        Long mUid = entity.getMUid();
        if (mUid != null) {
            stmt.bindLong(4, mUid);
        }

        String mNickname = entity.getMNickname();
        if (mNickname != null) {
            stmt.bindString(5, mNickname);
        }

        String mFaceurl = entity.getMFaceurl();
        if (mFaceurl != null) {
            stmt.bindString(6, mFaceurl);
        }

        String mContent = entity.getMContent();
        if (mContent != null) {
            stmt.bindString(7, mContent);
        }
        stmt.bindLong(8, entity.getMLoveNum());
        stmt.bindLong(9, entity.getMCreateTime());

        String mOssImgUrl = entity.getMOssImgUrl();
        if (mOssImgUrl != null) {
            stmt.bindString(10, mOssImgUrl);
        }
        stmt.bindLong(11, entity.getMHitLoveId());
        stmt.bindLong(12, entity.getMCommentNum());

        String mTopic = entity.getMTopic();
        if (mTopic != null) {
            stmt.bindString(13, mTopic);
        }
        stmt.bindLong(14, entity.getMSystemOpen());
    }

    /**
     * The key is the first of the entity's columns, at offset itself; a NULL there gives a null
     * key.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new FoundData from the row, reading each field at offset plus its ordinal; with
     * offset 3, mId comes from column 3 and mSystemOpen from column 16. The constructor's argument
     * order must match this column order. Nullable columns are checked with isNull so they come
     * back as null, while the NOT NULL columns are read directly.
     */
    @Override
    public FoundData readEntity(Cursor cursor, int offset) {
        FoundData entity = new FoundData(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // mId
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // mFoundId
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // mCompanyId
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // mUid
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // mNickname
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // mFaceurl
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // mContent
                cursor.getInt(offset + 7), // mLoveNum
                cursor.getLong(offset + 8), // mCreateTime
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // mOssImgUrl
                cursor.getLong(offset + 10), // mHitLoveId
                cursor.getInt(offset + 11), // mCommentNum
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // mTopic
                cursor.getInt(offset + 13) // mSystemOpen
        );
        return entity;
    }

    /**
     * Overwrites every field of an existing entity from the row, with the same offsets and null
     * handling as the constructing readEntity, so an already loaded object can be refreshed in
     * place.
     */
    @Override
    public void readEntity(Cursor cursor, FoundData entity, int offset) {
        entity.setMId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMFoundId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setMCompanyId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setMUid(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setMNickname(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMFaceurl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMContent(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMLoveNum(cursor.getInt(offset + 7));
        entity.setMCreateTime(cursor.getLong(offset + 8));
        entity.setMOssImgUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMHitLoveId(cursor.getLong(offset + 10));
        entity.setMCommentNum(cursor.getInt(offset + 11));
        entity.setMTopic(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setMSystemOpen(cursor.getInt(offset + 13));
    }

    /**
     * Copies the row id returned by the insert into mId so the entity carries its key afterwards;
     * since _id is the row id, both are the same value.
     */
    @Override
    public final Long updateKeyAfterInsert(FoundData entity, long rowId) {
        entity.setMId(rowId);
        return rowId;
    }

    /**
     * Returns null for a null entity and for one whose mId is not yet set.
     */
    @Override
    public Long getKey(FoundData entity) {
        if (entity != null) {
            return entity.getMId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this calls getMId with no null check, so the entity must be non-null; it is
     * true only once mId is set.
     */
    @Override
    public boolean hasKey(FoundData entity) {
        return entity.getMId() != null;
    }

    /**
     * Reports to AbstractDao that rows of this type may be updated and refreshed in place.
     */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }

}
