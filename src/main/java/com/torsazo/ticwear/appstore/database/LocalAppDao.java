/*
 * Maps LocalApp objects to the LOCAL_APP SQLite table for greenDAO. The static createTable and
 * dropTable manage the schema. greenDAO's AbstractDao calls bindValues to write an entity into a
 * cached insert or update statement, and calls readKey and the two readEntity overloads to turn
 * cursor rows back into entities. Column order is the contract here: property ordinal k, SQL
 * column k, statement index k+1 and cursor offset+k must all name the same field.
 */
package com.torsazo.ticwear.appstore.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;

public class LocalAppDao extends de.greenrobot.dao.AbstractDao<LocalApp, Long> {

    /**
     * Table name constant. The SQL strings below spell the same name literally, so both must
     * change together.
     */
    public static final String TABLENAME = "LOCAL_APP";

    /**
     * Properties of entity LocalApp.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks the primary key. Ordinal 0 matches the first column created below,
         * bind index 1 and offset + 0 in readKey.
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
        /**
         * Ordinal 12 pairs with bind index 13 and cursor offset + 12, and the Float type maps to
         * the REAL column.
         */
        public final static Property Score = new Property(12, Float.class, "score", false, "SCORE");
        public final static Property Download_count = new Property(13, Integer.class, "download_count", false, "DOWNLOAD_COUNT");
        public final static Property Time_stamp = new Property(14, Long.class, "time_stamp", false, "TIME_STAMP");
    }


    /**
     * Receives a per-session DaoConfig clone from AppDaoSession, so the identity scope set there
     * applies to this DAO.
     */
    public LocalAppDao(de.greenrobot.dao.internal.DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // AppDaoMaster's onCreate passes false, so execSQL throws if LOCAL_APP already exists
        // instead of silently keeping an old layout.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ONLINE_ID is declared INTEGER PRIMARY KEY, which in SQLite makes it an alias of the
        // rowid. That is why updateKeyAfterInsert can take the insert's row id as the key.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCAL_APP\" (" +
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
                "\"TIME_STAMP\" INTEGER);"); // 14: time_stamp
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCAL_APP\"";
        db.execSQL(sql);
    }

    /** Binds the entity's values to the statement; null values stay unbound. */
    @Override
    protected void bindValues(SQLiteStatement stmt, LocalApp entity) {
        // greenDAO reuses compiled statements, so old bindings are cleared first. Otherwise a null
        // field skipped below would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
        // The key is always bound, so an entity whose onlineId was never set is stored with key 0.
        stmt.bindLong(1, entity.getOnlineId());

        String package_name = entity.getPackageName();
        if (package_name != null) {
            stmt.bindString(2, package_name);
        }

        Integer download_id = entity.getDownloadId();
        if (download_id != null) {
            // Integer values unbox and widen to long, since the statement binds integers only
            // through bindLong.
            stmt.bindLong(3, download_id);
        }

        Integer wear_standalone = entity.getWearStandalone();
        if (wear_standalone != null) {
            stmt.bindLong(4, wear_standalone);
        }

        String logo_url = entity.getLogoUrl();
        if (logo_url != null) {
            stmt.bindString(5, logo_url);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }

        String developer_name = entity.getDeveloperName();
        if (developer_name != null) {
            stmt.bindString(7, developer_name);
        }

        String wear_version_name = entity.getWearVersionName();
        if (wear_version_name != null) {
            stmt.bindString(8, wear_version_name);
        }

        Integer wear_version_code = entity.getWearVersionCode();
        if (wear_version_code != null) {
            stmt.bindLong(9, wear_version_code);
        }

        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(10, summary);
        }

        Long wear_file_size = entity.getWearFileSize();
        if (wear_file_size != null) {
            stmt.bindLong(11, wear_file_size);
        }

        String wear_apk_md5 = entity.getWearApkMd5();
        if (wear_apk_md5 != null) {
            stmt.bindString(12, wear_apk_md5);
        }

        Float score = entity.getScore();
        if (score != null) {
            // Float widens to double for bindDouble, matching the REAL column; reading with
            // getFloat narrows it back.
            stmt.bindDouble(13, score);
        }

        Integer download_count = entity.getDownloadCount();
        if (download_count != null) {
            stmt.bindLong(14, download_count);
        }

        Long time_stamp = entity.getTimeStamp();
        if (time_stamp != null) {
            // Index 15 is the last placeholder and matches column 14, TIME_STAMP.
            stmt.bindLong(15, time_stamp);
        }
    }

    /** Reads the primary key at the given column offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key column is NOT NULL, so there is no isNull check. The offset lets greenDAO read
        // this entity from a wider joined row; for example, offset 5 reads the key from cursor
        // column 5.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public LocalApp readEntity(Cursor cursor, int offset) {
        // Each nullable column is tested with isNull first, so a stored NULL comes back as null
        // rather than going through getInt, getLong or getFloat. With offset 0, a row whose SCORE
        // is NULL yields a LocalApp with a null score.
        LocalApp entity = new LocalApp(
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
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14) // time_stamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LocalApp entity, int offset) {
        // Refills an existing entity in place, using the same column layout as the constructor
        // path. The object keeps its identity while every field is overwritten, including with
        // nulls.
        entity.setOnlineId(cursor.getLong(offset + 0));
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
        entity.setScore(cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12));
        entity.setDownloadCount(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setTimeStamp(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(LocalApp entity, long rowId) {
        // Because ONLINE_ID aliases the rowid, rowId equals the bound onlineId. For example, an
        // entity with onlineId 42 gets rowId 42, and 42 is written back unchanged.
        entity.setOnlineId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(LocalApp entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getOnlineId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO run UPDATE statements for LocalApp rows, matched on
        // ONLINE_ID.
        return true;
    }
    
}
