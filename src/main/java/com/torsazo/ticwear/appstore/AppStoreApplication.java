/*
 * Sets up the app's shared services when a process starts. onCreate stores the static instance and
 * configures the file downloader in every process. Only the main process goes on to open the
 * database, create the Volley queue, and start the managers. It also schedules the background jobs
 * or waits for provisioning, enables the boot receiver, and registers a connectivity receiver that
 * forwards changes to AppDownloadManager. getInstance and getDatabase expose this state, and in
 * other processes the database session stays null. The UsageListener callbacks set the background
 * flag and release the Wi-Fi request when no download is running.
 */
package com.torsazo.ticwear.appstore;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.liulishuo.filedownloader.FileDownloader;
import com.torsazo.android.common.util.AppContext;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.database.AppDaoMaster;
import com.torsazo.ticwear.appstore.database.AppDaoSession;
import com.torsazo.ticwear.appstore.database.helper.AppDbHelper;
import com.torsazo.ticwear.appstore.database.helper.DatabaseConfig;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.receiver.BootReceiver;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.task.AppPreloadManager;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppConfig;
import com.torsazo.ticwear.appstore.utils.AppRestoreMgr;
import com.torsazo.ticwear.appstore.utils.WatchFaceManager;
import com.torsazo.ticwear.appstore.utils.WearStateUtils;
import com.torsazo.ticwear.appstore.utils.WifiRequestManager;
import com.torsazo.wear.common.device.WearDevice;

import java.util.concurrent.TimeUnit;

/**
 * Holds the single app instance, the database session and the Volley request queue, and reacts to
 * app foreground and background changes.
 */
public class AppStoreApplication extends Application implements UsageCounter.UsageListener {

    /**
     * Assigned only in the main process, so it stays null elsewhere.
     */
    public UsageCounter usageCounter;
    /**
     * Null in processes other than the main one.
     */
    public RequestQueue requestQueue;

    private AppDaoSession database;
    /**
     * Set at the very start of onCreate in every process, and read through getInstance.
     */
    private static AppStoreApplication app;
    /**
     * Forwards each CONNECTIVITY_ACTION broadcast to AppDownloadManager.onNetworkChanged. It is
     * registered once in onCreate for the life of the process.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                AppDownloadManager.getInstance().onNetworkChanged();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that code run during initialization can already reach getInstance.
        app = this;
        if (SettingsPrefs.isDevModeOn()) {
            Logger.setDebug(true);
        }

        // init Downloader
        initDownloader();

        // Only initialize in the main process
        if (!getCurrentProcessName().equals(getPackageName())) {
            // Other processes stop here, so in those processes the database session, the
            // request queue, jobs and receivers are never set up.
            return;
        }

        Logger.debug("AppStoreApplication", "app start...");
        usageCounter = new UsageCounter(this);

        // database config
        DatabaseConfig.debugMode = !Build.TYPE.equals("user");

        // init database
        AppDbHelper dbHelper = new AppDbHelper(this, "torsazo-aw-appstore-db", null);
        // Opening the writable database creates or upgrades the schema through the helper. This
        // happens synchronously on the main thread during startup.
        SQLiteDatabase writeableDatabase = dbHelper.getWritableDatabase();
        AppDaoMaster daoMaster = new AppDaoMaster(writeableDatabase);
        database = daoMaster.newSession();

        // The guard keeps an existing queue from being replaced.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        AppContext.init(this);

        // The messenger is only initialized if the watch is connected at startup.
        if (WearStateUtils.isWearConnected()) {
            WearMessenger.getInstance().init(this);
        }
        AppConfig.init();
        AppDownloadManager.getInstance().init(this);
        AppStateManager.init(this);
        AppPreloadManager.getInstance().loadPreloadedApps();
        MainController.getInstance().init(this);
        AppRestoreMgr.getInstance().restoreIfNeeded();

        if (WearStateUtils.isWearConnected()) {
            WatchFaceManager.getInstance().connect();
        }

        // A provisioned device gets its jobs scheduled now. Otherwise no job is scheduled here and
        // the settings observer is registered instead.
        if (SettingsObserver.getInstance(this).isDeviceProvisioned()) {
            scheduleJobs();
        } else {
            SettingsObserver.getInstance(this).registerObserver();
        }

        StoreLogTracker.init(getApplicationContext());

        // Runs on every main-process start. DONT_KILL_APP keeps the process alive while the state
        // changes.
        enableBootReceiver(this);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);

        // The two conditions are opposites. For example, with no watch-face market and a
        // restricted device, the activity is disabled. With a market, or an unrestricted device,
        // it is enabled. The isComponentDisabled and isComponentEnabled checks skip the change
        // when the activity is already in the wanted state.
        if ((!AppConfig.hasWatchFaceMarket && WearDevice.isRestricted())
                && !ApkUtil.isComponentDisabled(this, WatchFaceActivity.class)) {
            ApkUtil.disableComponent(this, WatchFaceActivity.class);
        } else if ((AppConfig.hasWatchFaceMarket || !WearDevice.isRestricted())
                && !ApkUtil.isComponentEnabled(this, WatchFaceActivity.class)) {
            ApkUtil.enableComponent(this, WatchFaceActivity.class);
        }
    }

    /**
     * Both schedulers return early when their job is pending, so repeated calls keep the existing
     * periods.
     */
    public void scheduleJobs() {
        // schedule jobs
        AppJobService.scheduleAppJob(this);
        AppStatisticService.scheduleStatisticJob(this);
    }

    /**
     * Each connection gets 30-second connect, read and write timeouts. The downloader logs only
     * when Logger debug is on, and that can only be turned on by dev mode just before this call.
     */
    private void initDownloader() {
        com.liulishuo.filedownloader.util.FileDownloadLog.NEED_LOG = Logger.isDebug();
        cn.dreamtobe.filedownloader.OkHttp3Connection.Creator httpBuilder = new cn.dreamtobe.filedownloader.OkHttp3Connection.Creator();
        httpBuilder.customize().connectTimeout(30L, TimeUnit.SECONDS);
        httpBuilder.customize().readTimeout(30L, TimeUnit.SECONDS);
        httpBuilder.customize().writeTimeout(30L, TimeUnit.SECONDS);
        FileDownloader.setupOnApplicationOnCreate(this).connectionCreator(httpBuilder).connectionCountAdapter(new com.liulishuo.filedownloader.util.FileDownloadHelper.ConnectionCountAdapter() {
            @Override
            public int determineConnectionCount(int downloadId, String filename, String path, long totalBytes) {
                // One connection per download whatever totalBytes is, so files are never split
                // into parallel ranges.
                return 1;
            }
        });
    }

    public static AppStoreApplication getInstance() {
        // Null before onCreate has run.
        return app;
    }

    public AppDaoSession getDatabase() {
        // Null in non-main processes, because onCreate returns before the session is created.
        return database;
    }

    /**
     * Returns an empty string when no running process matches this pid. onCreate then treats the
     * process as non-main.
     */
    private String getCurrentProcessName() {
        String processName = "";
        int myPid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == myPid) {
                processName = info.processName;
                break;
            }
        }
        return processName;
    }

    private void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onStopped() {
        Logger.debug("AppStoreApplication", "onAppBackground");
        // Marks the app as in the background when UsageCounter reports it stopped.
        AppStateManager.getInstance().setInBackground(true);
        // The Wi-Fi request is kept while any download task is running, so a background download
        // keeps its network.
        if (!AppDownloadManager.getInstance().hasRunningTask()) {
            WifiRequestManager.getInstance().release();
        }
    }

    @Override
    public void onStarted() {
        Logger.debug("AppStoreApplication", "onAppForeground");
        // Clears the background flag. The Wi-Fi request is not taken again here.
        AppStateManager.getInstance().setInBackground(false);
    }
}
