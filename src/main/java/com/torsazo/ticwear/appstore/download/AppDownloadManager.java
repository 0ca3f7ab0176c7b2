/*
 * Keeps a download queue of app packages and runs at most one FileDownloader task at a time. Items
 * enter innerAppList through loadApps, addTask or enqueueTask, get a stored LocalApp record, and
 * startNextTask starts the first one with download status 1. The shared downloadListener sends
 * library callbacks to onStateChanged, onProgress and onError. These update the AppItem, notify
 * the DownloadTaskListener and post notifications, hand a checksum-verified APK to the install
 * queue, and restart a failing task up to three times before dropping it. runningCount and
 * currentTask track the active download, and the paused flag set by onNetworkChanged holds the
 * queue on mobile networks.
 */
package com.torsazo.ticwear.appstore.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.database.AppDaoSession;
import com.torsazo.ticwear.appstore.database.LocalApp;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.notification.AppNotifications;
import com.torsazo.ticwear.appstore.utils.AppEventReporter;
import com.torsazo.ticwear.appstore.utils.AppInstallQueue;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ConnectionUtil;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.appstore.utils.WifiRequestManager;
import com.torsazo.ticwear.aw.appstore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppDownloadManager {
  private static final String TAG = "AppDownloadMgr";
  /**
   * Items that are not queued and whose stored timestamp is older than this are deleted by
   * cleanExpiredTasks.
   */
  private static final long CACHE_DURATION_MS = TimeUnit.DAYS.toMillis(3);
  private static AppDownloadManager instance;

  private AppDaoSession database;
  /**
   * Count of started downloads. startNextTask starts nothing while it is 1 or more, and
   * decrementRunning only lowers it for the item matching currentTask.
   */
  private int runningCount = 0;
  private AppItem currentTask;
  /**
   * Queue of items being or waiting to be downloaded, in insertion order. Callbacks for items no
   * longer in it are ignored.
   */
  private List<AppItem> innerAppList = new ArrayList<>();
  /**
   * Every known item, newest first after enqueueTask, which is the order cleanExpiredTasks relies
   * on.
   */
  private List<AppItem> appList = new ArrayList<>();
  private DownloadTaskListener listener;
  private Context context;

  /**
   * Set while on a mobile network. It blocks startNextTask and decides how the listener's paused
   * callback treats the item.
   */
  private boolean paused = false;

  /**
   * Posts onError's delayed restarts on the main thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  private final FileDownloadListener downloadListener = new FileDownloadListener() {

    @Override protected void pending(BaseDownloadTask task,
        @SuppressWarnings("UnusedParameters") int soFarBytes,
        @SuppressWarnings("UnusedParameters") int totalBytes) {
      Logger.debug(TAG, "pending: %s", task.getUrl());
      onStateChanged(task);
    }

    @Override protected void connected(BaseDownloadTask task,
        @SuppressWarnings("UnusedParameters") String etag,
        @SuppressWarnings("UnusedParameters") boolean fromBreakpoint,
        @SuppressWarnings("UnusedParameters") int soFarBytes,
        @SuppressWarnings("UnusedParameters") int totalBytes) {
      Logger.debug(TAG, "connected: %s", task.getUrl());
      onStateChanged(task);
    }

    @Override protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
      onProgress(task, soFarBytes, totalBytes);
    }

    @Override
    protected void retry(BaseDownloadTask task, Throwable e,
        @SuppressWarnings("UnusedParameters") int retryingTimes,
        @SuppressWarnings("UnusedParameters") int soFarBytes) {
      Logger.debug(TAG, "retry: %s, ex msg: %s", task.getUrl(), e.toString());
      onStateChanged(task);
    }

    @Override protected void completed(BaseDownloadTask task) {
      Logger.debug(TAG, "completed: %s", task.getUrl());
      onStateChanged(task);
    }

    @Override protected void paused(BaseDownloadTask task,
        @SuppressWarnings("UnusedParameters") int soFarBytes,
        @SuppressWarnings("UnusedParameters") int totalBytes) {
      Logger.debug(TAG, "paused: %s", task.getUrl());
      AppItem item = (AppItem) task.getTag();
      // A pause the manager did not ask for (flag false) cancels and deletes the task. A network
      // pause (flag true) keeps the item at status 1, so startNextTask restarts it after resume.
      if (!paused) {
        cancelTask(item);
      } else {
        item.mDownloadStatus = 1;
      }
    }

    @Override protected void error(BaseDownloadTask task, Throwable e) {
      onError(task, e.toString());
    }

    @Override protected void warn(BaseDownloadTask task) {
      Logger.debug(TAG, "warn: %s", task.getUrl());
      // The warn callback goes through onError, so it is retried like any other error.
      onError(task, "The download task has exits :"
          + ((AppItem) task.getTag()).getPackageName());
    }
  };

  /**
   * Lazily created under the class lock, so every caller shares one queue and its counters.
   */
  public static synchronized AppDownloadManager getInstance() {
    if (instance == null) {
      instance = new AppDownloadManager();
    }
    return instance;
  }

  public List<AppItem> getInnerAppList() {
    return innerAppList;
  }

  /**
   * Must run before addTask or enqueueTask, which read context and database. The cast throws
   * ClassCastException if the application is not AppStoreApplication.
   */
  public void init(Context context) {
    this.context = context;
    this.database = ((AppStoreApplication) context.getApplicationContext()).getDatabase();
  }

  public void loadApps(List<AppItem> apps, List<AppItem> innerApps) {
    // appList takes every app even when innerApps is empty. Inner apps whose package is already
    // queued are skipped, so duplicates by package are not added twice.
    appList.addAll(apps);
    if (CollectionUtil.isEmpty(innerApps)) {
      return;
    }
    for (AppItem item : innerApps) {
      if (findTaskByPackage(item.getPackageName()) == null) {
        innerAppList.add(item);
      }
    }
    Logger.debug(TAG, "init mInnerAppList size = " + innerAppList.size());
    if (!CollectionUtil.isEmpty(innerAppList)) {
      startNextTask();
    }
  }

  public void setListener(DownloadTaskListener downTaskListener) {
    this.listener = downTaskListener;
  }

  public final void removeTasks(List<AppItem> apps) {
    if (CollectionUtil.isEmpty(apps)) {
      return;
    }
    for (AppItem item : apps) {
      // Installing or uninstalling items, preloaded apps and items not in the queue are left
      // alone. The single startNextTask after the loop fills the slot a removed running task
      // freed.
      if (item.mAppStatus != AppItem.APP_STATUS_INSTALLING && item.mAppStatus != AppItem.APP_STATUS_UNINSTALLING) {
        if (!item.isPreloadedApp() && innerAppList.contains(item)) {
          releaseTask(item, true);
        }
      }
    }
    startNextTask();
  }

  public final void addTasks(List<AppItem> items) {
    if (CollectionUtil.isEmpty(items)) {
      return;
    }
    for (AppItem item : items) {
      addTask(item);
    }
  }

  public final int addTask(AppItem appItem) {
    // Only items with status NON or UPDATE are accepted, and they get their download URL and md5
    // filled in here. Any other status returns -1, otherwise the result of enqueueTask.
    if (appItem.mAppStatus == AppItem.APP_STATUS_NON
        || appItem.mAppStatus == AppItem.APP_STATUS_UPDATE) {
      Logger.debug(TAG, "addTask success: pkg:%s, name:%s", appItem.getPackageName(),
          appItem.app.name);
      appItem.mWearApkUrl = AppUtil.getDownloadUrl(context, appItem.app);
      appItem.mWearMd5 = appItem.app.wearApkMd5;
      return enqueueTask(appItem, appItem.app);
    }
    Logger.warn(TAG, "addTask fail: pkg:%s, name:%s, status:%s", appItem.getPackageName(),
        appItem.app.name,
        appItem.mAppStatus);
    return -1;
  }

  public final int enqueueTask(AppItem appItem, AppInfo2 appInfo) {
    if (innerAppList == null) {
      return 0;
    }
    // Queuing a task clears the paused flag, so startNextTask below can start downloads again.
    if (isPaused()) {
      setPaused(false);
    }
    AppItem task = findTaskByPackage(appInfo.apkPackageName);
    if (task != null) {
      // An already queued package is only re-armed when it is not active and its status is not -3.
      // The passed appItem is then discarded and 0 is still returned.
      if (!task.isDownloadActive() && task.mDownloadStatus != -3) {
        task.mDownloadStatus = 1;
        task.mAppStatus = AppItem.APP_STATUS_DOWNLOADING;
        notifyUpdated(task);
        startNextTask();
      }
      return 0;
    }
    appItem.mFilePath = AppUtil.getApkPathForApp(context, appInfo);
    // The id is derived from URL and path the same way the library derives it, so pause and clear
    // can address the task before it has been started.
    appItem.mDownloadId = FileDownloadUtils.generateId(appItem.mWearApkUrl, appItem.mFilePath, false);
    appItem.mAppStatus = AppItem.APP_STATUS_DOWNLOADING;
    appItem.mDownloadStatus = 1;
    innerAppList.add(appItem);

    LocalApp localApp = AppItem.toLocalApp(appInfo);
    localApp.setDownloadId(appItem.mDownloadId);
    localApp.setTimeStamp(System.currentTimeMillis());
    // insertOrReplace returns the row id, and reloading attaches the stored record whose timestamp
    // cleanExpiredTasks reads.
    long result = database.getLocalAppDao().insertOrReplace(localApp);
    appItem.localApp = database.getLocalAppDao().load(result);
    // Removing and re-adding at index 0 makes the item the newest in appList without a duplicate
    // entry.
    appList.remove(appItem);
    appList.add(0, appItem);
    notifyUpdated(appItem);
    startNextTask();
    return 0;
  }

  public void startNextTask() {

    if (paused) {
      Logger.debug(TAG, "Fail start next task, all task paused");
      return;
    } else if (runningCount >= 1) {
      return;
    }
    // Only the first status-1 item starts. With a queue of A at 0, B at 1 and C at 1, only B
    // starts and C waits until B's slot is freed.
    for (AppItem item : innerAppList) {
      if (item.mDownloadStatus == 1) {
        paused = false;
        startDownload(item);
        runningCount++;
        break;
      }
    }
    // The Wi-Fi request is released only when nothing is running and AppStateManager reports
    // isInBackground.
    if (runningCount == 0 && AppStateManager.getInstance().isInBackground()) {
      Logger.debug(TAG, "download task is empty and app background, release network");
      currentTask = null;
      WifiRequestManager.getInstance().release();
    }
  }

  private void startDownload(AppItem item) {
    Logger.debug(TAG, "start task: pkg = %s, url = %s", item.getPackageName(), item.mWearApkUrl);
    // start() returns the library's id for the task, replacing the one generated in enqueueTask.
    item.mDownloadId = createDownloadTask(item).start();
    currentTask = item;
    item.mAppStatus = AppItem.APP_STATUS_DOWNLOADING;
    item.retryDownloadCount = 0;
    currentTask.mDownloadStatus = 1;
    notifyUpdated(currentTask);
    // isUpdate is true only when a local version name exists and the server's wearVersionCode is
    // higher than mLocalVersionCode.
    if (TextUtils.isEmpty(item.mLocalVersionName)) {
      item.isUpdate = false;
    } else {
      item.isUpdate = (item.app.wearVersionCode > item.mLocalVersionCode);
    }
  }

  // Clears stored entries that are not queued once 20 newer ones are kept or they are too old.
  public void cleanExpiredTasks() {
    List<AppItem> appItems = new ArrayList<>(appList);
    if (!CollectionUtil.isEmpty(appItems)) {
      int count = 0;
      // The loop walks a copy from the newest entry, because deleteTask removes entries from
      // appList itself.
      for (int i = 0; i < appItems.size(); i++) {
        AppItem appItem = appItems.get(i);
        // Queued items and kept items both raise count. With 25 unqueued entries all under three
        // days old, the first 20 are kept and the last 5 are deleted.
        if (!innerAppList.contains(appItem) && (count >= 20
            || System.currentTimeMillis() - appItem.localApp.getTimeStamp()
            > CACHE_DURATION_MS)) {
          AppDownloadManager.getInstance().deleteTask(appItem);
        } else {
          count++;
        }
      }
    }
  }

  public void pauseTask(AppItem appTask) {
    // Unqueued packages are ignored. The running count drops before the library pause, and the
    // listener's paused callback then cancels or keeps the item depending on the paused flag.
    AppItem task = findTaskByPackage(appTask.getPackageName());
    if (task != null) {
      decrementRunning(appTask);
      FileDownloader.getImpl().pause(appTask.mDownloadId);

    }
  }

  public void deleteTask(AppItem task) {
    if (task.localApp != null) {
      appList.remove(task);
      // The stored record is deleted by the app id, converted to a Long key.
      database.getLocalAppDao().deleteByKey(Long.valueOf("" + (task.app.id)));
    }
    if (TextUtils.isEmpty(task.mFilePath)) {
      task.mFilePath = AppUtil.getApkPathForApp(context, task.app);
    }
    // Asks FileDownloader to clear the stored progress and the file for this id and path. The path
    // is recomputed above when the item never got one.
    FileDownloader.getImpl().clear(task.mDownloadId, task.mFilePath);
  }

  public final boolean cancelTask(AppItem appItem) {
    return removeTask(appItem, true);
  }

  /**
   * Always returns true. The flag only controls whether the item's notification is removed.
   */
  public final boolean removeTask(AppItem appItem, boolean notify) {
    releaseTask(appItem, notify);
    startNextTask();
    return true;

  }

  private void releaseTask(AppItem task, boolean clearNotification) {

    // decrementRunning must run before removeFromQueue, because it only counts down while the item
    // is still in innerAppList.
    decrementRunning(task);
    removeFromQueue(task);
    // deleteTask also drops the item from appList and deletes its stored record.
    deleteTask(task);
    AppStateManager.getInstance().refreshLocalInfo(task);
    if (clearNotification) {
      AppNotifications.removeNotification(context, task);
    }
    notifyUpdated(task);
  }

  private void removeFromQueue(AppItem task) {
    innerAppList.remove(task);
    // Status 0 keeps startNextTask from picking the item if it is still referenced elsewhere.
    task.mDownloadStatus = 0;
    task.mProgress = 0;
  }

  private void decrementRunning(AppItem task) {
    // Only the running item that is still queued counts down, and the count never goes below zero.
    if (currentTask != null && innerAppList.contains(task)
        && task.mDownloadId == currentTask.mDownloadId
        && runningCount > 0) {

      runningCount--;
    }
  }

  public boolean hasTasks() {
    return !CollectionUtil.isEmpty(innerAppList);
  }

  public boolean hasRunningTask() {
    return runningCount > 0;
  }

  public void clearAll() {
    if (innerAppList != null && innerAppList.size() > 0) {
      // Walks backwards because releaseTask removes each item from innerAppList, and a forward
      // index would skip entries.
      for (int i = innerAppList.size() - 1; i >= 0; i--) {
        AppItem task = innerAppList.get(i);
        releaseTask(task, true);
      }
    }
    setPaused(false);
    runningCount = 0;
  }

  public AppItem findTaskByPackage(String packageName) {
    if (CollectionUtil.isEmpty(innerAppList)) {
      return null;
    }
    for (AppItem item : innerAppList) {
      // Matching is by app.apkPackageName. A null packageName finds nothing because equals(null)
      // is false.
      if (item.app.apkPackageName.equals(packageName)) {
        return item;
      }
    }
    return null;
  }

  private BaseDownloadTask createDownloadTask(AppItem item) {
    BaseDownloadTask task = FileDownloader.getImpl().create(item.mWearApkUrl);
    task.setPath(item.mFilePath, false);
    task.setListener(downloadListener);
    // These library-level retries are separate from the up to three delayed restarts in onError.
    task.setAutoRetryTimes(3);
    task.setCallbackProgressTimes(100);
    // The tag links the library task back to its AppItem, and every callback casts getTag to find
    // it.
    task.setTag(item);
    return task;
  }

  private void onStateChanged(BaseDownloadTask task) {
    AppItem item = (AppItem) task.getTag();
    if (!innerAppList.contains(item)) {
      return;
    }
    Logger.debug(TAG, "notifyStateChanged, pkg = %s", item.getPackageName());
    item.mDownloadStatus = task.getStatus();
    // The item's own checks on the new status choose the branch. Any other status only updates
    // mDownloadStatus.
    if (item.isDownloadActive()) {
      item.mAppStatus = AppItem.APP_STATUS_DOWNLOADING;
      notifyUpdated(item);
      AppNotifications.notifyDownloading(context, item);
    } else if (item.isInstalling()) {
      // Pushes the final byte counts to the listener before the downloading notification is
      // removed.
      onProgress(task, task.getSoFarBytes(), task.getTotalBytes());
      AppNotifications.removeNotification(context, item);
      File tempApk = new File(task.getTargetFilePath());
      AppEventReporter.reportDownload(item.app, null);
      // On a checksum match, the install is queued on an AsyncTask background thread. The item
      // then leaves the queue so the next download can start.
      if (ApkUtil.verifyApkMd5(tempApk, item)) {
        item.mAppStatus = AppItem.APP_STATUS_INSTALLING;
        AsyncTask.execute(() -> {
          AppDownloadManager.enqueueInstall(item);
        });
        notifyUpdated(item);
        decrementRunning(item);
        removeFromQueue(item);
        startNextTask();
      } else {
        Logger.debug(TAG, "apk file md5 not correct, pkg = %s", item.getPackageName());
        // On a mismatch, cancelTask deletes the record and file and starts the next task, and the
        // cleanup then trims stored entries.
        cancelTask(item);
        cleanExpiredTasks();
        // The toast is shown only when isInBackground is false. The failure notification is posted in
        // both cases.
        if (!AppStateManager.getInstance().isInBackground()) {
          ToastUtils.showToast(item.app.name + ":" + context.getString(
              R.string.noti_download_check_md5_fail_content));
        }
        AppNotifications.notifyDownloadFailed(context, item,
            R.string.noti_download_check_md5_fail_content);
      }
      // Runs after both branches of the checksum check.
      if (item != null) {
        StoreLogTracker.getInstance().trackAction("download_success", "process_download",
            StoreLogTracker.appItemParams(item));
      }
    }
  }

  private static void enqueueInstall(AppItem item) {
    AppInstallQueue.getInstance().enqueue(item);
  }

  private void onProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    AppItem item = (AppItem) task.getTag();
    if (!innerAppList.contains(item)) {
      return;
    }
    item.mDownloadStatus = task.getStatus();
    item.mDownloadedSize = soFarBytes;
    item.mTotalFileSize = totalBytes;
    // Float division, so 512 of 2048 bytes gives 0.25.
    item.mProgress = (soFarBytes * 1.0f) / totalBytes;
    item.mAppStatus = AppItem.APP_STATUS_DOWNLOADING;
    notifyProgress(item);

    AppNotifications.notifyDownloading(context, item);
  }

  private void onError(BaseDownloadTask task, String message) {
    AppItem item = (AppItem) task.getTag();
    Logger.debug(TAG, "notifyDownloadError, pkg = %s , msg = %s",
        item.getPackageName(), message);
    // startDownload resets the counter to 0. Errors one to three restart the same task after 5
    // seconds, and the fourth error drops it from the queue.
    if (item.retryDownloadCount < 3) {
      item.retryDownloadCount++;
      handler.postDelayed(new Runnable() {
        @Override public void run() {
          task.reuse();
          task.start();
        }
      }, 5000L);
      Logger.debug(TAG, "retry download pkg: %s, time: %d", item.getPackageName(),
          item.retryDownloadCount);
      return;
    }
    // The failed item leaves the queue but stays in appList, so cleanExpiredTasks below may delete
    // its record and file.
    item.mDownloadStatus = task.getStatus();
    AppNotifications.removeNotification(context, item);
    Logger.debug(TAG, "download fail, pkg: %s", item.getPackageName());
    AppStateManager.getInstance().refreshLocalInfo(item);
    notifyUpdated(item);
    notifyError(item, message);
    AppNotifications.notifyDownloadFailed(context, item, R.string.noti_download_fail_content);
    decrementRunning(item);
    removeFromQueue(item);
    startNextTask();
    StoreLogTracker.getInstance().trackAction("download_fail", "process_download",
        StoreLogTracker.appItemParams(item));
    cleanExpiredTasks();
  }

  private void notifyUpdated(AppItem task) {
    if (listener != null) {
      listener.onTaskUpdated(task);
    }
  }

  private void notifyProgress(AppItem item) {
    if (listener != null) {
      listener.onTaskProgress(item);
    }
  }

  private void notifyError(AppItem item, String message) {
    if (listener != null) {
      listener.onTaskError(item, message);
    }
  }

  public void onNetworkChanged() {
    boolean isMobile = ConnectionUtil.isWatchMobile(context);
    Logger.debug(TAG, "onNetworkChange is mobile: %s", isMobile);
    // The !paused check means repeated mobile-network events pause the current download only once.
    if (isMobile) {
      if (hasTasks() && currentTask != null && !paused) {
        // The flag is set before pauseTask, so the listener's paused callback keeps the item at
        // status 1 instead of cancelling it.
        setPaused(true);
        pauseTask(currentTask);
        currentTask.mAppStatus = AppItem.APP_STATUS_DOWNLOADING;
        currentTask.mDownloadStatus = 1;
        notifyUpdated(currentTask);
        // In the background the user gets a notification. In the foreground the registered
        // NetworkChangeListener is told instead.
        if (AppStateManager.getInstance().isInBackground()) {
          AppNotifications.notify4gDownload(context);
        } else if (networkListener != null) {
          networkListener.onMobileNetwork();
        }
      }
    } else {
      if (hasTasks() && paused) {
        setPaused(false);
        startNextTask();
      }
      // Notification 4135 is cancelled on every non-mobile change, whether or not tasks exist.
      AppNotifications.cancelNotification(context, 4135);
      if (networkListener != null) {
        networkListener.onWifiNetwork();
      }
    }
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * Receives item changes from notifyUpdated, notifyProgress and notifyError. Nothing is sent
   * while no listener is set.
   */
  public interface DownloadTaskListener {
    void onTaskUpdated(AppItem appItem);

    void onTaskProgress(AppItem appItem);

    void onTaskError(AppItem appItem, String message);
  }

  public void setNetworkListener(
      NetworkChangeListener networkListener) {
    this.networkListener = networkListener;
  }

  public void clearNetworkListener(NetworkChangeListener listener) {
    networkListener = null;
  }

  /**
   * May be null. onNetworkChanged checks it before each call.
   */
  private NetworkChangeListener networkListener;

  public interface NetworkChangeListener {
    void onMobileNetwork();
    void onWifiNetwork();
  }
}
