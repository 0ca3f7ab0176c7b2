/*
 * Rebuilds the in-memory app lists from the database on a background thread and hands them to
 * AppDownloadManager and AppStateManager on the main thread. loadApps fills the three lists and
 * publishResults reads them, an order kept by AsyncTask running doInBackground before
 * onPostExecute. Local app rows whose installed version has reached the stored version are deleted
 * along with their download data. The remaining rows become AppItems, reusing cached ones, sorted
 * newest first. Recent-update records for packages no longer installed are removed from the
 * database.
 */
package com.torsazo.ticwear.appstore.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.liulishuo.filedownloader.FileDownloader;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.database.AppDaoSession;
import com.torsazo.ticwear.appstore.database.AppRecord;
import com.torsazo.ticwear.appstore.database.LocalApp;
import com.torsazo.ticwear.appstore.database.LocalAppDao;
import com.torsazo.ticwear.appstore.database.RecentUpdatedAppDao;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.PackageStatus;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Load all local apps
 */
public class LocalAppLoadTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    /**
     * These lists are filled only by loadApps and read only by publishResults.
     */
    private List<AppItem> installedApps;
    private List<AppItem> recentApps;
    private List<AppItem> preloadedApps;

    public LocalAppLoadTask(Context context) {
        this.context = context;
        installedApps = new ArrayList<>();
        recentApps = new ArrayList<>();
        preloadedApps = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return loadApps(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        publishResults(aVoid);
    }

    /**
     * Publish loaded apps
     */
    protected void publishResults(Void aVoid) {
        AppDownloadManager.getInstance().loadApps(installedApps, preloadedApps);
        AppStateManager.getInstance().setApps(recentApps);
    }

    /**
     * 1: Remove local apps which had been updated to a newer version
     * 2: Update all local apps info, especially "isPreloadedApp" flag
     * 3: Clean expired tasks
     * 4: Load recent apps
     */
    protected Void loadApps(Void... params) {
        AppDaoSession daoSession = ((AppStoreApplication) context.
                getApplicationContext()).getDatabase();

        // load local apps
        LocalAppDao localAppDao = daoSession.getLocalAppDao();
        List<LocalApp> localApps = localAppDao.loadAll();

        for (LocalApp localApp : localApps) {
            PackageInfo pkgInfo = ApkUtil.getPackageInfo(context, localApp.getPackageName());
            // Example: stored wear version 30 with 30 or 31 installed deletes the row, clears its
            // download record and APK, and skips it. 29 installed, or no package info, keeps the
            // row.
            if (pkgInfo != null && pkgInfo.versionCode >= localApp.getWearVersionCode()) {
                // updated
                daoSession.getLocalAppDao().deleteByKey(localApp.getOnlineId());
                FileDownloader.getImpl().clear(localApp.getDownloadId(),
                        AppUtil.getApkSavePath(context,
                                localApp.getPackageName(), localApp.getWearVersionCode()));
                continue;
            }

            // fill in a missing time stamp
            if (localApp.getTimeStamp() == null || (localApp.getTimeStamp() != null
                    && localApp.getTimeStamp() == 0L)) {
                // A null or zero time stamp is replaced with the current time and saved, so the
                // sort below has a real value.
                localApp.setTimeStamp(System.currentTimeMillis());
                localAppDao.insertOrReplace(localApp);
            }

            // the app may already be cached in AppStateManager
            AppItem appItem = AppStateManager.getInstance().getApp(localApp.getPackageName());
            if (appItem != null) {
                appItem.localApp = localApp;
            } else {
                appItem = new AppItem();
                appItem.localApp = localApp;
                appItem.app = AppItem.fromLocalApp(localApp);
                AppStateManager.getInstance().cacheApp(appItem);
            }
            installedApps.add(appItem);

            // A cached item may lack app info, and the path and URL below need it.
            if (appItem.app == null) {
                appItem.app = AppItem.fromLocalApp(localApp);
            }
            appItem.mDownloadId = localApp.getDownloadId();
            appItem.mFilePath = AppUtil.getApkPathForApp(context, appItem.app);
            appItem.mWearApkUrl = AppUtil.getDownloadUrl(context, appItem.app);
            // Same initial download status that AppUpdateManager.startDownload sets.
            appItem.mDownloadStatus = 1;

            PackageStatus preloadStatus = AppPreloadManager.getInstance()
                    .findPreloaded(appItem.getPackageName());
            // Only status 0 counts as preloaded. Only preloaded items go into preloadedApps.
            appItem.setPreloadedApp(preloadStatus != null
                    && preloadStatus.status == 0);
            // collect preloaded apps
            if (appItem.isPreloadedApp()) {
                preloadedApps.add(appItem);
            }
        }

        // sort by most-recent installed
        Collections.sort(installedApps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem lhs, AppItem rhs) {
                return compareByTimeStamp(lhs, rhs);
            }

            public int compareByTimeStamp(AppItem lhs, AppItem rhs) {
                // Newest first: lhs 1000 and rhs 2000 give a positive result, so rhs sorts ahead.
                return Long.compare(rhs.localApp.getTimeStamp(), lhs.localApp.getTimeStamp());
            }
        });

        // Runs after the local rows are cleaned, so removed rows are no longer in the lists built
        // here.
        AppDownloadManager.getInstance().cleanExpiredTasks();

        // load recent updated app records
        RecentUpdatedAppDao recentUpdatedAppDao = daoSession.getRecentUpdatedAppDao();
        List<AppRecord> recentUpdatedList = recentUpdatedAppDao.loadAll();

        // sort by most-recent updated
        Collections.sort(recentUpdatedList, new Comparator<AppRecord>() {
            @Override
            public int compare(AppRecord lhs, AppRecord rhs) {
                return compareByUpdateTime(lhs, rhs);
            }

            public int compareByUpdateTime(AppRecord lhs, AppRecord rhs) {
                // The sign of the difference picks the order: lhs 5000 and rhs 3000 give a
                // difference of 2000 and so -1, putting lhs first.
                long diff = lhs.getUpdateTime() - rhs.getUpdateTime();
                if (diff > 0L) {
                    return -1;
                } else if (diff < 0L) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // Records keep their sorted order; uninstalled packages have their record deleted and are
        // left out of recentApps.
        for (AppRecord record : recentUpdatedList) {
            if (ApkUtil.isAppInstalled(context, record.getPackageName())) {
                AppItem appItem = AppStateManager.getInstance().getApp(record.getPackageName());
                if (appItem == null) {
                    appItem = new AppItem();
                    appItem.app = AppItem.fromLocalAppRecord(record);
                    AppStateManager.getInstance().cacheApp(appItem);
                }
                recentApps.add(appItem);
            } else {
                recentUpdatedAppDao.deleteByKey(record.getRecordId());
            }
        }

        return null;
    }
}
