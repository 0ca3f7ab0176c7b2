/*
 * Checks the server for newer versions of installed apps and of the store itself, and downloads,
 * verifies and installs the store's own update. checkAppUpdate posts the installed package names,
 * converts the reply into AppItems, and either queues auto-update downloads through
 * AppDownloadManager or posts an update notification. checkSelfUpdate compares the server version
 * code with the local one and starts a FileDownloader task through startDownload. The shared
 * downloadListener routes every download event to onDownloadStateChanged or onDownloadFailed,
 * which update the AppItem carried as the task tag and report to the single static
 * progressListener. On every response and error path, a non-null job callback gets onDone.
 */
package com.torsazo.ticwear.appstore.task;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.AppJobService;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.net.api.AppInfoResponse;
import com.torsazo.ticwear.appstore.net.api.AppListResponse;
import com.torsazo.ticwear.appstore.notification.AppNotifications;
import com.torsazo.ticwear.appstore.update.AppUpdateHelper;
import com.torsazo.ticwear.appstore.utils.AppEventReporter;
import com.torsazo.ticwear.appstore.utils.ApkInstaller;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ConnectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private static final String TAG = "AppUpdateManager";

    /**
     * One listener for all downloads started here; setProgressListener replaces any earlier one,
     * and clearProgressListener must be called to stop callbacks and drop the reference.
     */
    private static UpdateProgressListener progressListener;

    // check the update status of installed apps
    public static void checkAppUpdate(Context context, AppJobService.Callback callback) {
        Logger.log(TAG, "checkAppUpdate");
        // The request body is the JSON array of installed package names, so the server's reply
        // only covers apps present on the watch.
        String postJson = JsonUtil.toJson(ApkUtil.getInstalledPackageNames(context));
        ApiManager.sendJsonRequest(Request.Method.POST,
                AppUtil.getCheckAppsVersionUrl(context), postJson,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        Logger.log(TAG, "response = " + json);
                        AppListResponse response = JsonUtil.parseJson(json, AppListResponse.class);
                        if (response != null && response.isSuccess()) {
                            if (!CollectionUtil.isEmpty(response.data)) {
                                List<AppItem> appItems = AppStateConverter.getInstance()
                                        .convertAll(response.data);
                                List<AppInfo2> updateInfoList = new ArrayList<>();
                                List<AppItem> signErrorApps = new ArrayList<>();
                                for (AppItem appItem : appItems) {
                                    // 2: an update is available
                                    if (appItem.mAppStatus == AppItem.APP_STATUS_UPDATE) {
                                        // With auto-update on, matching apps are downloaded right
                                        // away and never go into updateInfoList, so no update
                                        // notification is built for them.
                                        if (SettingsPrefs.isAutoUpdate()) {
                                            // Apps are queued only when AppUtil.isIosPhone() is
                                            // false and the connection is unmetered, or when it is
                                            // true and any network is available; otherwise the
                                            // update is skipped for this run.
                                            if ((!AppUtil.isIosPhone() && !ConnectionUtil.isNetworkMetered(context))
                                                    || (AppUtil.isIosPhone() && NetworkUtils.isNetworkAvailable(context))) {
                                                // A failed signature check on a non-system app is
                                                // collected for the sign-error notification, while a
                                                // failed check on a system app is dropped without
                                                // notice.
                                                if (AppUtil.checkApkSignature(context, appItem)) {
                                                    appItem.isDownIgnore = true;
                                                    AppDownloadManager.getInstance().addTask(appItem);
                                                } else if (!appItem.isSystemApp) {
                                                    signErrorApps.add(appItem);
                                                }
                                            }
                                        } else {
                                            updateInfoList.add(appItem.app);
                                        }
                                    } else {
                                        // Items not in the update state have isDownIgnore reset to
                                        // false, undoing a flag left by an earlier auto-update.
                                        appItem.isDownIgnore = false;
                                    }
                                }
                                if (!CollectionUtil.isEmpty(signErrorApps)) {
                                    AppNotifications.notifyAppSignError(context, signErrorApps);
                                }
                                // Example: auto-update off and two apps in the update state gives
                                // a two-entry updateInfoList, so notifyUpdates runs; with
                                // auto-update on, or an empty list, any shown update notification
                                // is cleared.
                                if (SettingsPrefs.isAutoUpdate() || CollectionUtil.isEmpty(updateInfoList)) {
                                    AppUpdateHelper.clearUpdates(context);
                                } else {
                                    AppUpdateHelper.notifyUpdates(context, updateInfoList);
                                }
                            } else {
                                // A successful reply with no entries means nothing needs updating,
                                // so a stale update notification is removed.
                                AppUpdateHelper.clearUpdates(context);
                            }
                            if (callback != null) {
                                callback.onDone();
                            }
                        } else if (callback != null) {
                            callback.onDone();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                });
    }

    /**
     * Job entry point: no UI listener, only the job callback.
     */
    public static void checkSelfUpdateForJob(Context context, AppJobService.Callback callback) {
        checkSelfUpdate(context, null, callback);
    }

    /**
     * UI entry point: reports through selfListener and has no job callback.
     */
    public static void checkSelfUpdate(Context context, SelfUpdateListener selfListener) {
        checkSelfUpdate(context, selfListener, null);
    }

    /**
     * Sends a GET for the store's own version info. Example: server wearVersionCode 120 and local
     * versionCode 118 converts the reply and, if its status is the update state, starts the
     * download; onUpdateStarted is reported whenever the server code is higher, even when the
     * converted status is not the update state. Exactly one of the three SelfUpdateListener
     * methods is called per check.
     */
    public static void checkSelfUpdate(
            final Context context, final SelfUpdateListener selfListener, final AppJobService.Callback callback) {
        Logger.log(TAG, "checkSelfUpdate");
        ApiManager.sendJsonRequest(Request.Method.GET,
                AppUtil.getCheckAppVersionUrl(context), null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        Logger.log(TAG, "checkAppStoreUpdate response = " + json);
                        AppInfoResponse response = JsonUtil.parseJson(json, AppInfoResponse.class);
                        if (response != null && response.isSuccess()) {
                            // The local version is read from this app's own package, so only the
                            // store itself is compared here.
                            int localVersionCode = ApkUtil.getPackageInfo(context, context.getPackageName()).versionCode;
                            Logger.log(TAG, "versionCode = " + response.data.wearVersionCode
                                    + " localVersionCode = " + localVersionCode);
                            if (response.data.wearVersionCode > localVersionCode) {
                                AppItem storeApp = AppStateConverter.getInstance().convert(response.data);
                                if (storeApp.mAppStatus == AppItem.APP_STATUS_UPDATE) {
                                    storeApp.isDownIgnore = true;
                                    startDownload(context, storeApp);
                                }
                                if (selfListener != null) {
                                    selfListener.onUpdateStarted();
                                }
                            } else {
                                if (selfListener != null) {
                                    selfListener.onUpToDate();
                                }
                            }
                            if (callback != null) {
                                callback.onDone();
                            }
                        } else {
                            if (selfListener != null) {
                                selfListener.onCheckFailed();
                            }
                            if (callback != null) {
                                callback.onDone();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (selfListener != null) {
                            selfListener.onCheckFailed();
                        }
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                });
    }

    /**
     * Only items in state 0 or 2 are started; others are left unchanged. The URL, MD5, path and a
     * precomputed id are filled first so the item describes the download before any callback
     * arrives, and the id returned by start() then replaces the precomputed one.
     */
    private static void startDownload(Context context, AppItem appItem) {
        // only apps in state 0 or 2 are downloaded
        if (appItem.mAppStatus == AppItem.APP_STATUS_NON
                || appItem.mAppStatus == AppItem.APP_STATUS_UPDATE) {
            appItem.mWearApkUrl = AppUtil.getDownloadUrl(context, appItem.app);
            appItem.mWearMd5 = appItem.app.wearApkMd5;
            appItem.mFilePath = AppUtil.getApkPathForApp(context, appItem.app);
            appItem.mDownloadId = FileDownloadUtils.generateId(appItem.mWearApkUrl, appItem.mFilePath, false);
            // 3: downloading
            appItem.mAppStatus = AppItem.APP_STATUS_DOWNLOADING;
            appItem.mDownloadStatus = 1;

            BaseDownloadTask downloadTask = FileDownloader.getImpl().create(appItem.mWearApkUrl);
            downloadTask.setPath(appItem.mFilePath, false);
            downloadTask.setListener(downloadListener);
            // A failing download is retried three times before error is reported, and progress is
            // called back at most 100 times per download.
            downloadTask.setAutoRetryTimes(3);
            downloadTask.setCallbackProgressTimes(100);
            // The listener casts the tag back to AppItem, so every task using downloadListener
            // must carry one.
            downloadTask.setTag(appItem);
            appItem.mDownloadId = downloadTask.start();
        }
    }

    /**
     * pending, connected, retry and completed update the item through onDownloadStateChanged;
     * paused, error and warn all end in onDownloadFailed.
     */
    private static final FileDownloadListener downloadListener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Logger.log(TAG, "pending: %s", task.getUrl());
            onDownloadStateChanged(task);
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean fromBreakpoint, int soFarBytes,
                int totalBytes) {
            Logger.log(TAG, "connected: %s", task.getUrl());
            onDownloadStateChanged(task);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            AppItem appItem = ((AppItem) task.getTag());
            // A progress callback that arrives after the download ended leaves the item as it is.
            if (appItem.mAppStatus != AppItem.APP_STATUS_DOWNLOADING) {
                return;
            }
            // Example: 512000 of 2048000 bytes gives mProgress 0.25, reported as onProgress(25).
            appItem.mDownloadStatus = task.getStatus();
            appItem.mDownloadedSize = soFarBytes;
            appItem.mTotalFileSize = totalBytes;
            appItem.mProgress = soFarBytes * 1.0f / totalBytes;
            appItem.mAppStatus = AppItem.APP_STATUS_DOWNLOADING;
            if (progressListener != null) {
                progressListener.onProgress((int) (appItem.mProgress * 100));
            }
        }

        @Override
        protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
            Logger.log(TAG, "retry: %s, ex msg: %s", task.getUrl(), ex.toString());
            onDownloadStateChanged(task);
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            Logger.log(TAG, "completed: %s", task.getUrl());
            onDownloadStateChanged(task);
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Logger.log(TAG, "paused: %s", task.getUrl());
            // A pause counts as failure: the task record and partial file are cleared so a later
            // attempt starts from scratch.
            FileDownloader.getImpl().clear(task.getId(), task.getTargetFilePath());
            onDownloadFailed(task);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            Logger.log(TAG, "error %s , msg = %s", task.getUrl(), e.toString());
            onDownloadFailed(task);
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            Logger.log(TAG, "warn: %s", task.getUrl());
            onDownloadFailed(task);
        }
    };

    /**
     * Copies the task status into the item before calling isDownloadActive and isInstalling, so
     * both checks see the new status. When the download counts as installing, the report is sent,
     * the file's MD5 is checked against the item, and only a match moves the item to state 4 and
     * starts installation; a mismatch goes through the failure path. Any other status only updates
     * mDownloadStatus.
     */
    private static void onDownloadStateChanged(BaseDownloadTask task) {
        AppItem appItem = (AppItem) task.getTag();
        Logger.log(TAG, "notifyStateChanged, pkg = %s", appItem.getPackageName());
        appItem.mDownloadStatus = task.getStatus();
        if (appItem.isDownloadActive()) {
            appItem.mAppStatus = AppItem.APP_STATUS_DOWNLOADING;
            if (progressListener != null) {
                progressListener.onProgress((int) (appItem.mProgress * 100));
            }
        } else if (appItem.isInstalling()) {
            AppEventReporter.reportDownload(appItem.app, null);
            final File appFile = new File(task.getTargetFilePath());
            if (ApkUtil.verifyApkMd5(appFile, appItem)) {
                // 4: downloaded and verified
                appItem.mAppStatus = AppItem.APP_STATUS_INSTALLING;
                // AsyncTask.execute runs the install off the main thread; onUpdateReady fires
                // right away, before installation has finished.
                AsyncTask.execute(() -> installApk(appFile, appItem));
                if (progressListener != null) {
                    progressListener.onUpdateReady();
                }
            } else {
                onDownloadFailed(task);
            }
        }
    }

    private static void installApk(File file, AppItem appItem) {
        ApkInstaller.install(AppStoreApplication.getInstance(),
                file, appItem.getPackageName());
    }

    /**
     * Clearing the task record and file means a retry downloads anew. AppStateManager then
     * refreshes the item from local state, so the item no longer shows as downloading.
     */
    private static void onDownloadFailed(BaseDownloadTask task) {
        FileDownloader.getImpl().clear(task.getId(), task.getTargetFilePath());
        AppStateManager.getInstance().refreshLocalInfo((AppItem) task.getTag());
        if (progressListener != null) {
            progressListener.onUpdateFailed();
        }
    }

    public static void setProgressListener(UpdateProgressListener listener) {
        progressListener = listener;
    }

    public static void clearProgressListener() {
        progressListener = null;
    }

    /**
     * onProgress receives a whole percentage, the item's progress fraction times 100.
     */
    public interface UpdateProgressListener {
        void onUpdateReady();
        void onProgress(int progress);
        void onUpdateFailed();
    }

    /**
     * One of these three is called for each checkSelfUpdate call: started when the server version
     * is newer, up to date otherwise, failed on an unsuccessful reply or network error.
     */
    public interface SelfUpdateListener {
        void onUpdateStarted();
        void onUpToDate();
        void onCheckFailed();
    }
}
