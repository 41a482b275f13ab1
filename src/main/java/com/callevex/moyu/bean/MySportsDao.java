/*
 * Maps MySports objects to the MY_SPORTS table for greenDAO's AbstractDao, with a Long id as key.
 * createTable defines five columns in the order of the Properties ordinals 0 to 4. bindValues
 * writes the fields to parameters 1 to 5, and readEntity reads cursor columns offset through
 * offset plus 4, so these three must change together. After an insert, updateKeyAfterInsert puts
 * the new row id into the entity's id.
 */
package com.callevex.moyu.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

public class MySportsDao extends AbstractDao<MySports, Long> {

    public static final String TABLENAME = "MY_SPORTS";

    /**
     * Properties of entity MySports.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id is the only primary-key property and maps to _id; Distance is the only primitive one,
         * matching its NOT NULL column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Longitude = new Property(1, String.class, "longitude", false, "LONGITUDE");
        public final static Property Latitude = new Property(2, String.class, "latitude", false, "LATITUDE");
        public final static Property Loction = new Property(3, String.class, "loction", false, "LOCTION");
        public final static Property Distance = new Property(4, long.class, "distance", false, "DISTANCE");
    }


    public MySportsDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }

    public MySportsDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS "MY_SPORTS" (...) and
        // does nothing if the table already exists; with false, an existing table raises an SQL
        // error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"MY_SPORTS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LONGITUDE\" TEXT," + // 1: longitude
                "\"LATITUDE\" TEXT," + // 2: latitude
                "\"LOCTION\" TEXT," + // 3: loction
                "\"DISTANCE\" INTEGER NOT NULL );"); // 4: distance
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MY_SPORTS\"";
        db.execSQL(sql);
    }

    /**
     * A null id, longitude, latitude or loction leaves its parameter NULL, and a null id lets
     * SQLite assign the row id on insert; distance, being primitive, is always bound.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, MySports entity) {
        // Clears bindings left by the previous entity on a reused statement, without which a null
        // field would keep an old value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(2, longitude);
        }
 
        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(3, latitude);
        }
 
        String loction = entity.getLoction();
        if (loction != null) {
            stmt.bindString(4, loction);
        }
        stmt.bindLong(5, entity.getDistance());
    }

    /**
     * Same bindings for a raw Android SQLiteStatement; the indexes must stay identical to the
     * overload above.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, MySports entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(2, longitude);
        }
 
        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(3, latitude);
        }
 
        String loction = entity.getLoction();
        if (loction != null) {
            stmt.bindString(4, loction);
        }
        stmt.bindLong(5, entity.getDistance());
    }

    /**
     * Reads the key from the first of the entity's columns; a NULL there gives a null key.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * With offset 2, id is read from column 2 and distance from column 6. The four nullable
     * columns go through isNull so they come back as null, and distance is read directly.
     */
    @Override
    public MySports readEntity(Cursor cursor, int offset) {
        MySports entity = new MySports(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // longitude
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // latitude
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // loction
            cursor.getLong(offset + 4) // distance
        );
        return entity;
    }
     
    /**
     * Refreshes an existing entity in place, using the same offsets and null handling as the
     * constructing readEntity.
     */
    @Override
    public void readEntity(Cursor cursor, MySports entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLongitude(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLatitude(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLoction(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDistance(cursor.getLong(offset + 4));
     }
    
    /**
     * Stores the insert's row id as id, which is also the _id value.
     */
    @Override
    public final Long updateKeyAfterInsert(MySports entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns null for a null entity and for one not yet inserted.
     */
    @Override
    public Long getKey(MySports entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this needs a non-null entity; it is true only once id is set.
     */
    @Override
    public boolean hasKey(MySports entity) {
        return entity.getId() != null;
    }

    /**
     * Reports to AbstractDao that rows of this type may be updated and refreshed in place.
     */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
