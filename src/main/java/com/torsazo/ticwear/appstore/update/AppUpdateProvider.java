/*
 * Content provider over a single SQLite table, app_update, addressed either as the whole table
 * (match code 1) or as one row by _id (match code 2). query requires the APP_UPDATE permission,
 * while insert, update and delete only proceed when the Binder caller's uid equals this process's
 * uid. Refused calls log a message and return null or 0 instead of throwing. Successful inserts
 * and every allowed update or delete notify observers of the URI. The nested DatabaseHelper
 * creates the table and rebuilds it empty whenever the schema version changes.
 */
package com.torsazo.ticwear.appstore.update;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;
import android.text.TextUtils;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.wear.provider.AppUpdateContract;

public class AppUpdateProvider extends ContentProvider {
    private static final String TAG = "AppUpdateProvider";

    private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The # pattern matches one numeric segment, so app_update/7 maps to code 2 and its id is
        // path segment 1.
        URI_MATCHER.addURI("com.torsazo.wear.provider.appupdate", "app_update", 1);
        URI_MATCHER.addURI("com.torsazo.wear.provider.appupdate", "app_update/#", 2);
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // checkCallingOrSelfPermission also passes when this provider's own process holds the
        // permission.
        if (!hasPermission()) {
            Logger.debug(TAG, "You don't have permission on this provider.");
            return null;
        }

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables("app_update");
        // A URI that matches neither code adds no filter, so the whole table is queried.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                break;

            case 2:
                String id = uri.getPathSegments().get(1);
                // SQLiteQueryBuilder combines this with the caller's selection using AND.
                qb.appendWhere("_id = " + id);
                break;
        }

        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/ticwear.appupdate";

            case 2:
                return "vnd.android.cursor.item/ticwear.appupdate";

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike query, writes are limited to this app's own uid. Another app holding the
        // permission can read the table but cannot change it.
        if (!isCallingFromSelf()) {
            Logger.debug(TAG, "Your uid can't access this provider.");
            return null;
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // db.insert returns -1 on failure. For example, a second row for a package_name that is
        // already stored breaks the UNIQUE constraint, which is why writeUpdateRecords deletes all
        // rows before inserting.
        long id = db.insert("app_update", "", values);
        if (id == -1) {
            Logger.debug(TAG, "Couldn't insert into app_update database.");
            return null;
        }
        final Uri newUri = ContentUris.withAppendedId(AppUpdateContract.CONTENT_URI, id);
        notifyUriChanged(newUri);
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!isCallingFromSelf()) {
            Logger.debug(TAG, "Your uid can't access this provider.");
            return 0;
        }

        int count = 0;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case 1:
                count = db.delete("app_update", selection, selectionArgs);
                break;

            case 2:
                String id = uri.getPathSegments().get(1);
                // The row id and the caller's selection are joined. For example, app_update/7 with
                // selection package_name=? becomes _id = 7 AND (package_name=?), and selectionArgs
                // bind only the caller's placeholders.
                count = db.delete("app_update", "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when count is 0.
        notifyUriChanged(uri);
        Logger.debug(TAG, "delete count = " + count);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!isCallingFromSelf()) {
            Logger.debug(TAG, "Your uid can't access this provider.");
            return 0;
        }

        int count = 0;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case 1:
                count = db.update("app_update", values, selection, selectionArgs);
                break;

            case 2:
                String id = uri.getPathSegments().get(1);
                // Combines the id and the selection the same way delete does.
                count = db.update("app_update", values, "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        notifyUriChanged(uri);
        Logger.debug(TAG, "update count = " + count);
        return count;
    }

    private boolean hasPermission() {
        return getContext().checkCallingOrSelfPermission("com.torsazo.ticwear.permission.APP_UPDATE") == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isCallingFromSelf() {
        // A call made through the ContentResolver within this same process sees its own uid here,
        // so AppUpdateHelper's writes pass this check.
        return Binder.getCallingUid() == Process.myUid();
    }

    private void notifyUriChanged(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Helper to create tables at first time.
     */
    private final class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "app_update.db";
        /**
         * Raising this runs onUpgrade, which drops and recreates the table, discarding every
         * cached record and remind flag.
         */
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.debug(TAG, "onCreate database");

            // The drop lets onUpgrade reuse this method to start again from an empty table.
            db.execSQL("DROP TABLE IF EXISTS app_update");

            // package_name UNIQUE allows one cached record per package. remind_enable holds the 1
            // or 0 written by AppUpdateHelper.
            db.execSQL("CREATE TABLE app_update(_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT UNIQUE,version_code INTEGER,version_name TEXT,icon_url TEXT,change_log TEXT,remind_enable INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.debug(TAG, "onUpgrade oldVersion = " + oldVersion + ", newVersion = " + newVersion);
            onCreate(db);
        }
    }
}
