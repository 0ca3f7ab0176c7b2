/*
 * Singleton that keeps the store's view of installed apps and companion packages current and
 * pushes every change to registered AppListener objects. init must run first: it hooks the
 * download manager, creates the listener set, registers the install receiver, starts the local app
 * load and the companion client, and, when a watch link exists and the phone is not iOS, connects
 * an ApiClient whose onConnected registers the wearable listeners. Companion packages reach
 * AppStateManager from the companion client, from wearable data events, or from a JSON cache in
 * SettingsPrefs. Install and package broadcasts re-read app state through refreshApp, which then
 * notifies listeners.
 */
package com.torsazo.ticwear.appstore.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.clockwork.home.localedition.packages.client.CompanionPackage;
import com.google.android.clockwork.home.localedition.packages.client.WearablePackage;
import com.google.android.clockwork.home.localedition.packages.client.c_2;
import com.torsazo.android.common.api.ApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.wearable.DataApi;
import com.torsazo.android.wearable.DataEvent;
import com.torsazo.android.wearable.DataEventBuffer;
import com.torsazo.android.wearable.MessageApi;
import com.torsazo.android.wearable.MessageEvent;
import com.torsazo.android.wearable.Node;
import com.torsazo.android.wearable.NodeApi;
import com.torsazo.android.wearable.Wearable;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.notification.AppNotifications;
import com.torsazo.ticwear.appstore.task.AppPreloadManager;
import com.torsazo.ticwear.appstore.task.CompanionPackageTask;
import com.torsazo.ticwear.appstore.task.LocalAppLoadTask;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppEventReporter;
import com.torsazo.ticwear.appstore.utils.AppInstallQueue;
import com.torsazo.ticwear.appstore.utils.AppRestoreMgr;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ImageUrlHelper;
import com.torsazo.ticwear.appstore.utils.JsonUtil;
import com.torsazo.ticwear.appstore.utils.WearStateUtils;
import com.torsazo.wear.companion.CompanionData;
import com.torsazo.wear.companion.CompanionDataParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives download-task callbacks, wearable connection, data, message and node callbacks, and the
 * a()/b() callbacks declared by c_2, and routes them all into AppStateManager and the listener
 * set.
 */
public class MainController implements c_2, ApiClient.ConnectionCallbacks,
        DataApi.DataListener, MessageApi.MessageListener, NodeApi.NodeListener,
        AppDownloadManager.DownloadTaskListener {

    /**
     * Created lazily by getInstance and never cleared, so one controller lives for the whole
     * process.
     */
    private static MainController instance;
    /**
     * Set by a() and cleared by b(); refreshCompanionPackages reads it to choose between querying
     * companionClient and calling its a() again.
     */
    private boolean initialized = false;
    /**
     * Created in init, so addListener and the notify methods need init to have run first.
     */
    private Set<AppListener> listeners;
    /**
     * Built only when a watch is connected and the phone is not iOS; otherwise it stays null and
     * no wearable callback is ever registered.
     */
    private ApiClient apiClient;
    private com.google.android.clockwork.home.localedition.packages.client.b_2 companionClient;

    /**
     * The class lock makes concurrent first calls share one instance.
     */
    synchronized public static MainController getInstance() {
        if (instance == null) {
            instance = new MainController();
        }
        return instance;
    }

    public void init(Context context) {
        AppDownloadManager.getInstance().setListener(this);
        ImageUrlHelper.initSizes(context);
        // The set is created before the receiver is registered, because a broadcast handled right
        // after registration can reach notifyAppAdded, which iterates it.
        listeners = new HashSet<>();
        registerReceivers(context);
        new LocalAppLoadTask(context).execute();

        companionClient = new com.google.android.clockwork.home.localedition.packages.client.b_2(
                context, this);
        companionClient.a();
        // Both conditions are checked once here, so a watch that connects later does not build the
        // client until init runs again.
        if (WearStateUtils.isWearConnected() && !AppUtil.isIosPhone()) {
            apiClient = new ApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .build();
            apiClient.connect();
        }
    }

    /**
     * Runs from onConnected and picks the companion source: a failed or empty node query falls
     * back to the cache, a first connection asks the phone to sync, and later connections run
     * CompanionPackageTask.
     */
    private void syncConnectedNodes() {
        Logger.debug("MainController", "setInitStatus");
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodeResult) {
                if (getConnectedNodeResult == null
                        || !getConnectedNodeResult.getStatus().isSuccess()) {
                    Logger.debug("MainController", "GetConnectedNodeResult is not success.");
                    loadCachedCompanionPackages();
                    return;
                }
                List<Node> nodes = getConnectedNodeResult.getNodes();
                if (nodes.isEmpty()) {
                    loadCachedCompanionPackages();
                } else if (!SettingsPrefs.isCompanionPkgSyncDone()) {
                    // The payload is a single zero byte; the path is the one onMessageReceived
                    // checks before marking the sync done.
                    Wearable.MessageApi.sendMessage(apiClient,
                            "default_node",
                            "/tic_app_store/sync_phone_app",
                            new byte[1]);
                } else {
                    new CompanionPackageTask(apiClient).execute();
                }
            }
        });
    }

    /**
     * A null or empty cache leaves AppStateManager untouched, so whatever list it already holds is
     * kept.
     */
    private void loadCachedCompanionPackages() {
        String companionCache = SettingsPrefs.getCompanionPkg();
        if (!TextUtils.isEmpty(companionCache)) {
            List<CompanionPackage> companions = JsonUtil.parseJsonArray(companionCache,
                    CompanionPackage.class);
            AppStateManager.getInstance().setCompanionPackages(companions);
        }
    }

    /**
     * Because a data scheme is set, Android matches only intents whose data URI uses the package
     * scheme, so the custom actions must also carry a package: URI to be delivered.
     */
    private void registerReceivers(Context context) {
        IntentFilter installFilter = new IntentFilter();
        installFilter.addAction("com.torsazo.appstore.INSTALL_COMPLETE");
        installFilter.addAction("com.torsazo.appstore.UNINSTALL_COMPLETE");
        installFilter.addAction("com.torsazo.ticwear.packagemanager.INSTALL_PACKAGE");
        installFilter.addAction("com.torsazo.ticwear.packagemanager.UNINSTALL_PACKAGE");
        installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        installFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        installFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        installFilter.addDataScheme("package");
        context.registerReceiver(installReceiver, installFilter);
    }

    /**
     * Handles four groups of actions: installer results, uninstaller results, system package
     * broadcasts and package-manager broadcasts, each looking the app up in AppStateManager by
     * package name.
     */
    private BroadcastReceiver installReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torsazo.appstore.INSTALL_COMPLETE".equals(action)) {
                String pkgName = intent.getStringExtra(
                        PackageInstaller.EXTRA_PACKAGE_NAME);
                // A missing status extra defaults to STATUS_FAILURE, so a result without a status
                // is treated as a failed install.
                int returnCode = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Logger.debug("MainController", "install packageName : %s, result = %s, msg = %s",
                        pkgName, returnCode, msg);
                // The app can be null for a package the store does not know; the success
                // notification is still posted, but tracking, tips and queue updates are skipped.
                AppItem app = AppStateManager.getInstance().getApp(pkgName);

                if (returnCode == PackageInstaller.STATUS_SUCCESS) {
                    AppNotifications.notifyInstallSucceeded(context, app);
                    if (app != null) {
                        StoreLogTracker.getInstance().trackAction(
                                "install_success",
                                "process_download",
                                StoreLogTracker.appItemParams(app));
                        // The tip screen opens only for a store-installed app while the store is
                        // in the foreground, when the app is not standalone, the phone is not iOS
                        // and no companion package is known for it.
                        if (!app.isPreloadedApp()
                                && !AppStateManager.getInstance().isInBackground()
                                && !app.isWearStandalone()
                                && !AppUtil.isIosPhone()
                                && !AppStateManager.getInstance()
                                .hasCompanion(app)) {
                            AppUtil.startAppTipActivity(app.getPackageName());
                        }
                        if (app.isPreloadedApp()) {
                            AppPreloadManager.getInstance().setPreloadStatus(
                                    app.getPackageName(),
                                    1);
                        }
                        // Only installs flagged as updates are recorded as such.
                        if (app.isUpdate) {
                            AppStateManager.getInstance().recordUpdate(app);
                        }
                        AppRestoreMgr.getInstance().addInstalledApp(app);
                        AppEventReporter.reportInstall(app.app, null);
                    }
                } else {
                    Logger.error("MainController", "Install failed packageName : " + pkgName);
                    if (app != null) {
                        AppNotifications.notifyInstallFailed(context, app);
                        StoreLogTracker.getInstance().trackAction(
                                "install_fail",
                                "process_download",
                                StoreLogTracker.appItemParams(app));
                        // Re-reading local info lets listeners show the app's real state after the
                        // failed install.
                        refreshApp(app);
                    }
                }
                // Runs for success and failure alike: the finished download task is removed and
                // the install queue is told the install ended.
                if (app != null) {
                    AppDownloadManager.getInstance().removeTask(app, false);
                    AppInstallQueue.getInstance().onInstallCompleted(app);
                }
            } else if ("com.torsazo.appstore.UNINSTALL_COMPLETE".equals(action)) {
                String pkgName = intent.getStringExtra(
                        PackageInstaller.EXTRA_PACKAGE_NAME);
                int returnCode = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Logger.debug("MainController", "uninstall packageName : %s, result = %s, msg = %s",
                        pkgName, returnCode, msg);
                AppItem app = AppStateManager.getInstance().getApp(pkgName);
                if (returnCode == PackageInstaller.STATUS_SUCCESS) {
                    // A removed preloaded app loses its preloaded flag.
                    if (app != null && app.isPreloadedApp()) {
                        app.setPreloadedApp(false);
                    }
                    // Only the two listed package names, and only while a watch is connected, are
                    // also disabled after uninstall.
                    if (WearStateUtils.isWearConnected() &&
                            ("com.torsazo.ticwear.compass".equals(pkgName)
                                    || "cn.com.cmbc.newmbank".equals(pkgName))) {
                        ApkUtil.disableApp(context, pkgName);
                    }
                    if (app != null) {
                        StoreLogTracker.getInstance().trackAction(
                                "uninstall_success",
                                "process_download",
                                StoreLogTracker.appItemParams(app));
                    }
                } else if (PackageInstaller.STATUS_PENDING_USER_ACTION == returnCode) {
                    // The app is refreshed before the settings page opens; refreshApp ignores a
                    // null app, but the settings page still opens for pkgName.
                    refreshApp(app);
                    // user action is needed: open the app's system details page
                    Intent toUninstallIntent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    toUninstallIntent.setData(Uri.parse("package:" + pkgName));
                    context.startActivity(toUninstallIntent);
                } else {
                    refreshApp(app);
                }
                // The delete is reported for every outcome, including failures and pending user
                // action.
                if (app != null) {
                    AppEventReporter.reportDelete(app.app, null);
                }
                Logger.debug("MainController", "data" + intent.getDataString());
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action) ||
                    Intent.ACTION_PACKAGE_REMOVED.equals(action) ||
                    Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                String pkgName = intent.getData().getSchemeSpecificPart();
                boolean isReplace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                Logger.debug("MainController", "action = %s. pkg = %s, isReplace = %s ",
                        action, pkgName, isReplace);
                Logger.debug("MainController", "data" + intent.getDataString());

                // During an update Android sends REMOVED and ADDED with EXTRA_REPLACING true, then
                // REPLACED; those two are ignored here, so an update refreshes the app once, on
                // REPLACED, while a plain install or removal counts on its own.
                boolean isPackageChanged = (Intent.ACTION_PACKAGE_REMOVED.equals(action)
                        && !isReplace)
                        || (Intent.ACTION_PACKAGE_ADDED.equals(action)
                            && !isReplace)
                        || Intent.ACTION_PACKAGE_REPLACED.equals(action);
                if (isPackageChanged) {
                    AppItem app = AppStateManager.getInstance().getApp(pkgName);
                    if (app != null) {
                        refreshApp(app);
                        // Only a full removal drops the app from AppStateManager; a replacement
                        // keeps it.
                        if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !isReplace) {
                            AppStateManager.getInstance().removeApp(app);
                        }
                    }
                }
            } else if ("com.torsazo.ticwear.packagemanager.INSTALL_PACKAGE".equals(action)
                    || "com.torsazo.ticwear.packagemanager.UNINSTALL_PACKAGE".equals(action)) {
                // The package name comes from the INSTALLER_PACKAGE_NAME extra rather than the
                // data URI, and these actions only trigger a refresh.
                String pkg = intent.getStringExtra("android.intent.extra.INSTALLER_PACKAGE_NAME");
                boolean isReplace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                Logger.debug("MainController", "action = %s. pkg = %s, isReplace = %s ",
                        action, pkg, isReplace);
                AppItem app = AppStateManager.getInstance().getApp(pkg);
                if (app != null) {
                    refreshApp(app);
                }
            }
        }
    };

    /**
     * Backed by a HashSet, so adding the same listener twice keeps one entry and it is called
     * once.
     */
    public void addListener(AppListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AppListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * The three download callbacks map onto AppListener: task updates go to onAppAdded, progress
     * to onAppProgress and errors to onAppStatusChanged with the error text.
     */
    @Override
    public void onTaskUpdated(AppItem app) {
        if (CollectionUtil.isEmpty(listeners)) {
            return;
        }
        for (AppListener listener : listeners) {
            listener.onAppAdded(app);
        }
    }

    @Override
    public void onTaskProgress(AppItem app) {
        if (CollectionUtil.isEmpty(listeners)) {
            return;
        }
        for (AppListener listener : listeners) {
            listener.onAppProgress(app);
        }
    }

    @Override
    public void onTaskError(AppItem app, String errMsg) {
        if (CollectionUtil.isEmpty(listeners)) {
            return;
        }
        for (AppListener listener : listeners) {
            listener.onAppStatusChanged(app, errMsg);
        }
    }

    /**
     * A null app is ignored, so callers can pass lookup results straight in.
     */
    public void notifyAppAdded(AppItem app) {
        if (app != null) {
            for (AppListener listener : listeners) {
                listener.onAppAdded(app);
            }
        }
    }

    /**
     * Local info is refreshed before listeners are called so they read the new state; a null app
     * is a no-op.
     */
    private void refreshApp(AppItem app) {
        if (app == null) {
            return;
        }
        AppStateManager.getInstance().refreshLocalInfo(app);
        notifyAppAdded(app);
    }

    /**
     * Until a() has set initialized, this only calls companionClient.a() and returns; the list is
     * fetched when a() runs and calls back here. A RemoteException leaves the current list
     * unchanged.
     */
    public void refreshCompanionPackages() {
        if (!initialized) {
            companionClient.a();
            return;
        }
        try {
            List<CompanionPackage> companions = companionClient.b();
            Logger.debug("MainController", "CompanionPackage list" + JsonUtil.toJson(companions));
            AppStateManager.getInstance().setCompanionPackages(companions);
        } catch (RemoteException e) {
            Logger.error("MainController", "getCompanionPackages fail.");
        }
    }

    @Override
    public void a() {
        initialized = true;
        refreshCompanionPackages();
    }

    @Override
    public void b() {
        // After this, the next refreshCompanionPackages goes back to calling companionClient.a()
        // instead of fetching.
        initialized = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onPeerDisconnected(Node node) {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            Uri uri = event.getDataItem().getUri();
            int eventType = event.getType();
            Logger.debug("MainController", "onDataChanged uri = " + uri);
            if (com.torsazo.wear.f.g.a(uri, "companion_pkg")) {
                // event type 2: the data item was deleted
                if (eventType == 2) {
                    List<String> segments = uri.getPathSegments();
                    if (!segments.isEmpty()) {
                        // The last path segment is taken as the package name; for a path ending in
                        // /x/y that is y. An item with no path segments is ignored.
                        String packageName = segments.get(segments.size() - 1);
                        AppStateManager.getInstance().deleteCompanionPackage(packageName);
                    }
                } else {
                    CompanionData companionData =
                            CompanionDataParser.parse(event.getDataItem());
                    if (companionData != null) {
                        WearablePackage wearablePackage = null;
                        if (companionData.wearablePackage != null) {
                            // The wearable version is copied only when the companion data carries
                            // one; otherwise the package is stored with a null wearable package.
                            wearablePackage = new WearablePackage(companionData.wearablePackage.versionCode,
                                    companionData.wearablePackage.versionName);
                        }
                        CompanionPackage companionPackage = new CompanionPackage(companionData.packageName,
                                wearablePackage);
                        Logger.debug("MainController", "onDataChanged companionPkg = "
                                + JsonUtil.toJson(companionPackage));
                        AppStateManager.getInstance().updateCompanionPackage(companionPackage);
                    }
                }
                // After every handled event the whole list is saved as JSON, which is what
                // loadCachedCompanionPackages restores when no node is connected.
                SettingsPrefs.setCompanionPkg(JsonUtil.toJson(AppStateManager.getInstance()
                        .getCompanionPackages()));
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Wearable.NodeApi.addListener(apiClient, this);
        Wearable.DataApi.addListener(apiClient, this);
        Wearable.MessageApi.addListener(apiClient, this);
        syncConnectedNodes();
    }

    @Override
    public void onPeerConnected(Node node) {
        if (!SettingsPrefs.isCompanionPkgSyncDone()) {
            Wearable.MessageApi.sendMessage(apiClient,
                    "default_node",
                    "/tic_app_store/sync_phone_app",
                    new byte[1]);
        } else if (!AppStateManager.getInstance().isReady()) {
            new CompanionPackageTask(apiClient).execute();
        }
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        String path = event.getPath();
        Logger.debug("MainController", "receiveMessage path = " + path);
        if ("/tic_app_store/sync_phone_app".equals(path)) {
            SettingsPrefs.setCompanionPkgSyncDone(true);
        }
    }

    /**
     * onAppAdded is called for both newly added and refreshed apps, onAppProgress for download
     * progress, and onAppStatusChanged with the download error text.
     */
    public interface AppListener {
        void onAppAdded(AppItem app);

        void onAppStatusChanged(AppItem app, String errMsg);

        void onAppProgress(AppItem app);
    }
}
