/*
 * Decides when to offer restoring the apps a signed-in account installed before. restoreOnStart
 * re-arms the reminder flag. If the user is logged in, it fetches the server list at once; if not,
 * it registers a ContentObserver that fetches once the account's wwid becomes non-empty.
 * loadInstalledApps caches the returned list, stamped with the current wwid, then calls every
 * registered listener in the foreground or posts a notification in the background; an empty list
 * ends the reminder through stopRestore. getInstalledApps discards the cache when the wwid has
 * changed since it was stored.
 */
package com.torsazo.ticwear.appstore.utils;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.net.api.InstallSuccessResponse;
import com.torsazo.ticwear.appstore.notification.AppNotifications;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.wear.info.AccountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用恢复
 */
public class AppRestoreMgr {
    private static volatile AppRestoreMgr instance;

    private List<RestoreListener> listeners = new ArrayList<>();
    /**
     * Set once a non-empty list arrives and never reset in this class, so later restoreIfNeeded
     * calls no longer register the observer.
     */
    private boolean restored;
    private ContentObserver accountObserver;
    private List<AppItem> installedApps = new ArrayList<>();
    /**
     * The wwid that installedApps belongs to, compared in getInstalledApps to detect an account
     * change.
     */
    private String lastWwid;
    private AccountInfo accountInfo;

    private AppRestoreMgr() {
        accountInfo = AccountInfo.getInstance(AppStoreApplication.getInstance());
    }

    public static AppRestoreMgr getInstance() {
        if (instance == null) {
            synchronized (AppRestoreMgr.class) {
                if (instance == null) {
                    instance = new AppRestoreMgr();
                }
            }
        }

        return instance;
    }

    public void restoreOnStart() {
        // A null AccountInfo or an unsupported account makes start a no-op and leaves the reminder
        // flag as it was.
        if (accountInfo == null
                || !AppUtil.isAccountSupported(AppStoreApplication.getInstance())) {
            return;
        }

        // Re-armed on every start; within this class only stopRestore clears it again.
        SettingsPrefs.setNeedRemindUserRestoreApps(true);

        if (accountInfo.isLoggedIn()) {
            loadInstalledApps();
        } else {
            restoreIfNeeded();
        }
    }

    public void restoreIfNeeded() {
        if (!restored && SettingsPrefs.isNeedRemindUserRestoreApps()
                && AppUtil.isAccountSupported(AppStoreApplication.getInstance())) {
            registerAccountObserver();
        }
    }

    /**
     * Ends the reminder until the next restoreOnStart re-arms the flag; dropping the observer
     * means wwid changes no longer trigger fetches.
     */
    public void stopRestore() {
        AppNotifications.cancelNotification(AppStoreApplication.getInstance(), 4136);
        SettingsPrefs.setNeedRemindUserRestoreApps(false);

        unregisterAccountObserver();
    }

    private void registerAccountObserver() {
        // Keeps repeated restoreIfNeeded calls from registering a second observer.
        if (accountObserver != null) {
            return;
        }

        accountObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                String wwid = accountInfo.getWwid();
                Logger.log("RestoreAppsMgr", "wwid changed new value: " + accountInfo.getWwid());
                // An empty wwid triggers no fetch; the observer stays registered for the next
                // change.
                if (!TextUtils.isEmpty(wwid)) {
                    loadInstalledApps();
                }
            }
        };

        Logger.log("RestoreAppsMgr", "registerAccountObserver");
        AccountInfo.getInstance(AppStoreApplication.getInstance()).registerObserver(
                AccountInfo.getInstance(AppStoreApplication.getInstance()).getUri(),
                "wwid", accountObserver);
    }

    private void unregisterAccountObserver() {
        if (accountObserver != null) {
            AccountInfo.getInstance(AppStoreApplication.getInstance()).unregisterObserver(accountObserver);
            accountObserver = null;
        }
    }

    /**
     * A parse failure or unsuccessful response leaves all state untouched, and network errors are
     * only logged, so restored stays false and a later wwid change or refresh can retry.
     */
    public void loadInstalledApps() {
        ApiManager.sendJsonRequest(Request.Method.GET, AppUtil.getInstallSuccessUrl(), null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String body) {
                        Logger.log("RestoreAppsMgr", "loadInstalledApps response: " + body);
                        InstallSuccessResponse response = JsonUtil.parseJson(body, InstallSuccessResponse.class);
                        if (response != null && response.isSuccess()) {
                            if (!CollectionUtil.isEmpty(response.data)) {
                                restored = true;

                                List<AppItem> list = AppStateConverter.getInstance()
                                        .convertAll(response.data);
                                setInstalledApps(list);
                                // In the foreground, registered listeners are told
                                // directly. In the background, a restore notification is posted instead.
                                if (!AppStateManager.getInstance().isInBackground()) {
                                    for (RestoreListener restoreListener : listeners) {
                                        restoreListener.onRestoreRequired();
                                    }
                                } else {
                                    AppNotifications.notifyRestoreApps(AppStoreApplication.getInstance());
                                }
                            } else {// 如果已安装列表为空, 不再显示提醒
                                stopRestore();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Logger.log("RestoreAppsMgr", "loadInstalledApps error: " + volleyError.getMessage());
                    }
                });
    }

    /**
     * 手动安装应用后, 如果已安装列表不为空, 也将其加入已安装列表
     */
    public void addInstalledApp(AppItem app) {
        // With an empty cache nothing is recorded, so a single manual install cannot make the list
        // non-empty and trigger listeners; new entries go to the front and duplicates by equals
        // are skipped.
        if (CollectionUtil.isEmpty(installedApps)) {
            return;
        }

        if (!installedApps.contains(app)) {
            installedApps.add(0, app);
        }
    }

    /**
     * Replaces the cache contents in place, so a list previously returned by getInstalledApps sees
     * the change, and stamps it with the current wwid.
     */
    public void setInstalledApps(List<AppItem> apps) {
        installedApps.clear();
        installedApps.addAll(apps);
        lastWwid = accountInfo.getWwid();
    }

    /**
     * Returns the live cache, not a copy. Example: if the list was stored under wwid "a" and this
     * is called while the wwid is "b", the cache is cleared and an empty list is returned;
     * lastWwid is not updated, so the list stays empty until the next setInstalledApps.
     */
    public List<AppItem> getInstalledApps() {
        String wwid = accountInfo.getWwid();
        if (!TextUtils.equals(lastWwid, wwid)) {
            installedApps.clear();
        }

        return installedApps;
    }

    /**
     * Does nothing unless the reminder is armed and the account is supported; otherwise the
     * listener is added even when no wwid is present yet, so a later fetch still reaches it.
     */
    public void addListenerAndRefresh(RestoreListener restoreListener) {
        if (!SettingsPrefs.isNeedRemindUserRestoreApps()
                || !AppUtil.isAccountSupported(AppStoreApplication.getInstance())) {
            return;
        }

        // 添加Listener后刷新:
        // 1. 如果已安装应用的列表为空, 则从后台获取
        // 2. 如果已安装应用的列表不为空, 则直接通知
        AppRestoreMgr.getInstance().addListener(restoreListener);
        String wwid = accountInfo.getWwid();
        if (!TextUtils.isEmpty(wwid)) {
            List<AppItem> installedApps = getInstalledApps();
            if (!CollectionUtil.isEmpty(installedApps)) {
                // Every registered listener is called, not just the one being added.
                for (RestoreListener listener : listeners) {
                    listener.onRestoreRequired();
                }
            } else {
                // With an empty cache the list is fetched, and listeners are called from the
                // response only if it is non-empty and the app is in the foreground.
                AppRestoreMgr.getInstance().loadInstalledApps();
            }
        }
    }

    public void addListener(RestoreListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RestoreListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public interface RestoreListener {
        void onRestoreRequired();
    }

}
