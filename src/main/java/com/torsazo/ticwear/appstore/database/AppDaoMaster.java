/*
 * Creates the LOCAL_APP and RECENT_UPDATED_APP tables and builds sessions over them with greenDAO.
 * The master registers both DAO classes, so their configs land in daoConfigMap, which newSession
 * then hands to AppDaoSession. DatabaseOpenHelper creates the tables the first time the database
 * is opened. The schema version 1011 passed to SQLiteOpenHelper and to the master constructor must
 * stay equal.
 */
package com.torsazo.ticwear.appstore.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.identityscope.IdentityScopeType;

public class AppDaoMaster extends de.greenrobot.dao.AbstractDaoMaster {

    /**
     * With ifNotExists false, a plain CREATE TABLE runs, so calling this on a database that
     * already has either table throws.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        LocalAppDao.createTable(db, ifNotExists);
        RecentUpdatedAppDao.createTable(db, ifNotExists);
    }

    public static abstract class DatabaseOpenHelper extends SQLiteOpenHelper {

        public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, 1011);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version 1011");
            createAllTables(db, false);
        }
    }

    public AppDaoMaster(SQLiteDatabase db) {
        super(db, 1011);
        registerDaoClass(LocalAppDao.class);
        registerDaoClass(RecentUpdatedAppDao.class);
    }

    public AppDaoSession newSession() {
        // Session scope lets entities loaded within one session be shared as the same objects.
        return newSession(IdentityScopeType.Session);
    }

    public AppDaoSession newSession(IdentityScopeType type) {
        return new AppDaoSession(db, type, daoConfigMap);
    }
    
}
