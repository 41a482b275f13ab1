/*
 * Defines and opens the four-table greenDAO schema. createAllTables and dropAllTables run each
 * DAO's static createTable or dropTable in a fixed order. The constructor registers each DAO class
 * into the inherited daoConfigMap, and newSession hands that map to a DaoSession, which clones one
 * config per DAO. DevOpenHelper creates the tables on a fresh database; on any version change it
 * drops and recreates them, so every stored row is lost.
 */
package com.callevex.moyu.bean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs of the four tables.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both AbstractDaoMaster and DevOpenHelper; raising it makes DevOpenHelper.onUpgrade
     * run on existing installs, which deletes all stored rows.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists false, the CREATE statement fails if that table is already there, and
        // the tables after it are not created.
        FoundDataDao.createTable(db, ifNotExists);
        MySportsDao.createTable(db, ifNotExists);
        FindHistoryDao.createTable(db, ifNotExists);
        DraftRecordDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        FoundDataDao.dropTable(db, ifExists);
        MySportsDao.dropTable(db, ifExists);
        FindHistoryDao.dropTable(db, ifExists);
        DraftRecordDao.dropTable(db, ifExists);
    }

    /**
     * Wraps the raw SQLiteDatabase in greenDAO's StandardDatabase so both constructors end up in
     * the same registration code.
     */
    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Registration fills daoConfigMap. DaoSession later calls
        // daoConfigMap.get(X.class).clone(), so a DAO left out here makes that get return null and
        // the session constructor throw NullPointerException.
        registerDaoClass(FoundDataDao.class);
        registerDaoClass(MySportsDao.class);
        registerDaoClass(FindHistoryDao.class);
        registerDaoClass(DraftRecordDao.class);
    }

    /**
     * Defaults to the session identity scope, so a row loaded twice within the session gives the
     * same Java object.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** WARNING: Drops all tables on Upgrade! Use only during development. */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onUpgrade calls this only after dropping every table, so plain CREATE without IF NOT
            // EXISTS cannot collide.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists is true so a table that is already missing does not stop the drops that
            // follow it.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
