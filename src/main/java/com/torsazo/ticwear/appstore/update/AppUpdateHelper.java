/*
 * Keeps a local cache of available app updates in step with the latest update check. notifyUpdates
 * reports the update count through UpdateCountHelper, posts a notification and rewrites the cache.
 * clearUpdates sets the count to zero, cancels the notification and empties the cache. Every
 * content-provider write is queued with AsyncTask.execute, which runs tasks one at a time in
 * submission order off the caller's thread. Per-package remind_enable flags let a user silence
 * reminders for one version.
 */
package com.torsazo.ticwear.appstore.update;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.notification.AppNotifications;
import com.torsazo.ticwear.appstore.utils.WearStateUtils;
import com.torsazo.wear.provider.AppUpdateColumns;
import com.torsazo.wear.provider.AppUpdateContract;
import com.torsazo.wear.util.UpdateCountHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用升级相关的助手类。包括通知应用有更新、缓存更新数据等。
 */
public class AppUpdateHelper {

    /**
     * 通知有应用更新。包含以下相关操作：
     * 1. 通知伴侣应用更新数量；
     * 2. 显示应用升级通知；
     * 3. 缓存升级信息。
     */
    public static void notifyUpdates(Context context, List<AppInfo2> updateApps) {
        // While the wear device is disconnected, the count is not sent at all, but the
        // notification and the cache are still updated.
        if (WearStateUtils.isWearConnected()) {
            UpdateCountHelper.setUpdateCount(context, context.getPackageName(),
                    updateApps.size());
        }

        AppNotifications.notifyAppUpdate(context, updateApps);
        saveUpdates(context, updateApps);
    }

    /**
     * 通知应用没有更新。
     */
    public static void clearUpdates(final Context context) {
        if (WearStateUtils.isWearConnected()) {
            UpdateCountHelper.setUpdateCount(context, context.getPackageName(), 0);
        }

        AppNotifications.cancelNotification(context, 4133);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The null selection deletes every row. Because it is queued on the same serial
                // executor, it runs after any saveUpdates that is still pending.
                context.getApplicationContext().getContentResolver().delete(AppUpdateContract.CONTENT_URI, null, null);
            }
        });
    }

    /**
     * 缓存有升级信息的应用信息。
     */
    public static void saveUpdates(final Context context, final List<AppInfo2> updateApps) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                writeUpdateRecords(context, updateApps);
            }
        });
    }

    /**
     * 设置是否允许向用户提醒升级该应用。
     */
    public static void setRemindEnabled(final Context context, final String pkg, final boolean enable) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final ContentResolver resolver = context.getApplicationContext().getContentResolver();
                ContentValues values = new ContentValues();
                // Stored as 1 or 0 in the INTEGER column.
                values.put("remind_enable", enable ? 1 : 0);

                String[] selectionArgs = new String[1];
                selectionArgs[0] = pkg;
                // This changes nothing when pkg has no cached row. The flag only survives later
                // cache rewrites while the cached version code stays the same.
                resolver.update(AppUpdateContract.CONTENT_URI, values, "package_name=?", selectionArgs);
            }
        });
    }

    /**
     * Builds every replacement row first, then deletes all rows and inserts the new ones, so
     * afterwards the table holds exactly the given apps. remind_enable defaults to 1 and is
     * carried over from an existing row only when the version codes match. For example, a user who
     * skipped version 12 keeps 0 when 12 is reported again, but gets 1 when 13 arrives.
     */
    private static void writeUpdateRecords(Context context, List<AppInfo2> updateApps) {
        final ContentResolver resolver = context.getApplicationContext().getContentResolver();
        final List<ContentValues> updateRecords = new ArrayList<>();
        for (AppInfo2 app : updateApps) {
            ContentValues values = new ContentValues();
            values.put("package_name", app.apkPackageName);
            values.put("version_code", app.wearVersionCode);
            values.put("version_name", app.wearVersionName);
            values.put("icon_url", app.logoUrl);
            values.put("change_log", app.changelog);
            values.put("remind_enable", 1);

            String[] selectionArgs = new String[1];
            selectionArgs[0] = app.apkPackageName;
            // Columns are read by position: index 1 is compared with the new version code and
            // index 5 supplies the carried-over flag, so PROJECTION's column order matters.
            Cursor cursor = resolver.query(AppUpdateContract.CONTENT_URI, AppUpdateColumns.PROJECTION, "package_name=?", selectionArgs, null);
            // A null cursor counts as having no previous record, so remind_enable stays 1.
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String pkg = cursor.getString(0);
                        int versionCode = cursor.getInt(1);
                        String versionName = cursor.getString(2);
                        String logoUrl = cursor.getString(3);
                        String changelog = cursor.getString(4);
                        int remindEnabled = cursor.getInt(5);

                        if (app.wearVersionCode == versionCode) {
                            // 同一个版本的更新记录，修改此次的提醒标志为之前的值，以防复位历史更新记录。
                            values.put("remind_enable", remindEnabled);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            updateRecords.add(values);
        }

        // 先清空现在的数据，再全部重新写入，以免错误累积残留
        resolver.delete(AppUpdateContract.CONTENT_URI, null, null);
        // If updateApps is empty, the table is left empty after the delete.
        for (ContentValues values : updateRecords) {
            resolver.insert(AppUpdateContract.CONTENT_URI, values);
        }
    }

}
