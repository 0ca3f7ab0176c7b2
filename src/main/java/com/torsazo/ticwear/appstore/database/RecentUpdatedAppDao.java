/*
 * Maps AppRecord objects to the RECENT_UPDATED_APP table for greenDAO. The table has the same
 * fifteen-column layout as LOCAL_APP, except that the last column is UPDATED_TIME. createTable and
 * dropTable manage the schema, while greenDAO calls bindValues to write an entity into a cached
 * statement, and readKey and the two readEntity overloads to build or refill entities from cursor
 * rows. AppRecord's accessor names differ from the column names: getRecordId feeds ONLINE_ID,
 * getRating feeds SCORE and getUpdateTime feeds UPDATED_TIME.
 */
package com.torsazo.ticwear.appstore.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;

public class RecentUpdatedAppDao extends de.greenrobot.dao.AbstractDao<AppRecord, Long> {

    /**
     * Table name constant. The SQL below repeats the name literally, so a rename must touch both.
     */
    public static final String TABLENAME = "RECENT_UPDATED_APP";

    /**
     * Properties of entity AppRecord.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * The primary-key property. Its ordinal 0 matches the first created column, bind index 1
         * and cursor offset + 0.
         */
        public final static Property Online_id = new Property(0, long.class, "online_id", true, "ONLINE_ID");
        public final static Property Package_name = new Property(1, String.class, "package_name", false, "PACKAGE_NAME");
        public final static Property Download_id = new Property(2, Integer.class, "download_id", false, "DOWNLOAD_ID");
        public final static Property Wear_standalone = new Property(3, Integer.class, "wear_standalone", false, "WEAR_STANDALONE");
        public final static Property Logo_url = new Property(4, String.class, "logo_url", false, "LOGO_URL");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property Developer_name = new Property(6, String.class, "developer_name", false, "DEVELOPER_NAME");
        public final static Property Wear_version_name = new Property(7, String.class, "wear_version_name", false, "WEAR_VERSION_NAME");
        public final static Property Wear_version_code = new Property(8, Integer.class, "wear_version_code", false, "WEAR_VERSION_CODE");
        public final static Property Summary = new Property(9, String.class, "summary", false, "SUMMARY");
        public final static Property Wear_file_size = new Property(10, Long.class, "wear_file_size", false, "WEAR_FILE_SIZE");
        public final static Property Wear_apk_md5 = new Property(11, String.class, "wear_apk_md5", false, "WEAR_APK_MD5");
        public final static Property Score = new Property(12, Float.class, "score", false, "SCORE");
        public final static Property Download_count = new Property(13, Integer.class, "download_count", false, "DOWNLOAD_COUNT");
        /**
         * This is the only property whose column differs from LocalAppDao, so queries on this
         * table must use UPDATED_TIME, not TIME_STAMP.
         */
        public final static Property Updated_time = new Property(14, Long.class, "updated_time", false, "UPDATED_TIME");
    }


    /**
     * AppDaoSession passes a cloned DaoConfig, so each session's identity scope covers this DAO
     * separately.
     */
    public RecentUpdatedAppDao(de.greenrobot.dao.internal.DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // AppDaoMaster's onCreate passes false, so execSQL throws if RECENT_UPDATED_APP already
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring ONLINE_ID as INTEGER PRIMARY KEY makes it SQLite's rowid alias, which
        // updateKeyAfterInsert relies on.
        db.execSQL("CREATE TABLE " + constraint + "\"RECENT_UPDATED_APP\" (" +
                "\"ONLINE_ID\" INTEGER PRIMARY KEY NOT NULL ," + // 0: online_id
                "\"PACKAGE_NAME\" TEXT," + // 1: package_name
                "\"DOWNLOAD_ID\" INTEGER," + // 2: download_id
                "\"WEAR_STANDALONE\" INTEGER," + // 3: wear_standalone
                "\"LOGO_URL\" TEXT," + // 4: logo_url
                "\"NAME\" TEXT," + // 5: name
                "\"DEVELOPER_NAME\" TEXT," + // 6: developer_name
                "\"WEAR_VERSION_NAME\" TEXT," + // 7: wear_version_name
                "\"WEAR_VERSION_CODE\" INTEGER," + // 8: wear_version_code
                "\"SUMMARY\" TEXT," + // 9: summary
                "\"WEAR_FILE_SIZE\" INTEGER," + // 10: wear_file_size
                "\"WEAR_APK_MD5\" TEXT," + // 11: wear_apk_md5
                "\"SCORE\" REAL," + // 12: score
                "\"DOWNLOAD_COUNT\" INTEGER," + // 13: download_count
                "\"UPDATED_TIME\" INTEGER);"); // 14: updated_time
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RECENT_UPDATED_APP\"";
        db.execSQL(sql);
    }

    /** Binds the entity's values to the statement; null values stay unbound. */
    @Override
    protected void bindValues(SQLiteStatement stmt, AppRecord entity) {
        // greenDAO reuses statements, so stale bindings are cleared first. Without this, a null
        // field skipped below would keep the value of the previously bound record.
        stmt.clearBindings();
        // The record id fills ONLINE_ID and is bound without a null check, unlike every later
        // field.
        stmt.bindLong(1, entity.getRecordId());

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(2, packageName);
        }

        // A boxed Integer unboxes and widens to long for bindLong; a null skips binding and leaves
        // the column NULL.
        Integer downloadId = entity.getDownloadId();
        if (downloadId != null) {
            stmt.bindLong(3, downloadId);
        }

        Integer wearStandalone = entity.getWearStandalone();
        if (wearStandalone != null) {
            stmt.bindLong(4, wearStandalone);
        }

        String logoUrl = entity.getLogoUrl();
        if (logoUrl != null) {
            stmt.bindString(5, logoUrl);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }

        String developerName = entity.getDeveloperName();
        if (developerName != null) {
            stmt.bindString(7, developerName);
        }

        String wearVersionName = entity.getWearVersionName();
        if (wearVersionName != null) {
            stmt.bindString(8, wearVersionName);
        }

        Integer wearVersionCode = entity.getWearVersionCode();
        if (wearVersionCode != null) {
            stmt.bindLong(9, wearVersionCode);
        }

        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(10, summary);
        }

        Long wearFileSize = entity.getWearFileSize();
        if (wearFileSize != null) {
            stmt.bindLong(11, wearFileSize);
        }

        String wearApkMd5 = entity.getWearApkMd5();
        if (wearApkMd5 != null) {
            stmt.bindString(12, wearApkMd5);
        }

        // The rating accessor feeds the SCORE column. Float widens to double for bindDouble, which
        // matches the REAL type.
        Float rating = entity.getRating();
        if (rating != null) {
            stmt.bindDouble(13, rating);
        }

        Integer downloadCount = entity.getDownloadCount();
        if (downloadCount != null) {
            stmt.bindLong(14, downloadCount);
        }

        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            // getUpdateTime fills the last placeholder, 15, which is the UPDATED_TIME column.
            stmt.bindLong(15, updateTime);
        }
    }

    /** Reads the primary key at the given column offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // There is no isNull check because the key column is NOT NULL. With a nonzero offset, for
        // example 3, the key is read from cursor column 3 of a wider row.
        return cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public AppRecord readEntity(Cursor cursor, int offset) {
        // Arguments go to the AppRecord constructor positionally, in column order 0 to 14. Each
        // nullable column is checked with isNull first, so a stored NULL reaches the constructor
        // as null.
        AppRecord entity = new AppRecord(
                cursor.getLong(offset + 0), // online_id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // package_name
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // download_id
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // wear_standalone
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // logo_url
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // developer_name
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // wear_version_name
                cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // wear_version_code
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // summary
                cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // wear_file_size
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // wear_apk_md5
                cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12), // score
                cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // download_count
                cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14) // updated_time
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AppRecord entity, int offset) {
        // Each setter reads the column its matching getter is bound to above, at offset k for
        // index k+1. For example, getPackageName is bound at 2 and setPackageName reads offset 1,
        // so a stored record reads back into the same fields.
        entity.setRecordId(cursor.getLong(offset + 0));
        // Nullable columns are set to null when the cursor holds NULL, so a refresh clears fields
        // that were set in memory but never stored.
        entity.setPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDownloadId(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setWearStandalone(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setLogoUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDeveloperName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setWearVersionName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setWearVersionCode(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setSummary(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setWearFileSize(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setWearApkMd5(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        // SCORE reads into setRating, the counterpart of getRating, which is bound at index 13.
        entity.setRating(cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12));
        entity.setDownloadCount(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        // UPDATED_TIME reads into setUpdateTime, the counterpart of getUpdateTime, which is bound
        // at index 15.
        entity.setUpdateTime(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AppRecord entity, long rowId) {
        // Since ONLINE_ID aliases the rowid, rowId is the id that was just bound. For example, a
        // record with id 7 is inserted as row 7, and the same 7 is written back.
        entity.setRecordId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(AppRecord entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO issue UPDATE statements for these rows, matched on
        // ONLINE_ID.
        return true;
    }
    
}
