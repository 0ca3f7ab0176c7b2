/*
 * Open helper for the app database that reacts to any schema version change. It logs the old and
 * new version numbers, then hands the local-app and recently-updated-app DAO classes to
 * DatabaseConfig.recreateTables.
 */
package com.torsazo.ticwear.appstore.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.database.AppDaoMaster;
import com.torsazo.ticwear.appstore.database.LocalAppDao;
import com.torsazo.ticwear.appstore.database.RecentUpdatedAppDao;

public class AppDbHelper extends AppDaoMaster.DatabaseOpenHelper {
    public AppDbHelper(Context context, String name,
                            SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.log("MySQLiteOpenHelper", "onUpgrade from version %d to %d", oldVersion, newVersion);
        // Nothing in this method copies rows across versions, so recreateTables alone decides what
        // data survives the upgrade.
        DatabaseConfig.recreateTables(db, LocalAppDao.class,
                RecentUpdatedAppDao.class);
    }
}
