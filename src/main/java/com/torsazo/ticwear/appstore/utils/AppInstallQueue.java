/*
 * Serializes APK installs so only one runs at a time. enqueue appends an item, skipping one
 * already queued, and starts work only when nothing is installing. onInstallCompleted removes the
 * finished item and moves on to the next. installNext takes the head of the queue; if its file is
 * missing or fails the MD5 check it drops it and skips ahead, otherwise it sets the installing
 * flag, posts a notification and runs the installer on a background thread. The head stays queued
 * while it installs, and the list and flag are only touched while holding the instance lock.
 */
package com.torsazo.ticwear.appstore.utils;

import android.os.AsyncTask;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.notification.AppNotifications;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton pattern, sync all install requests to make sure
 * only one app installing.
 */
public class AppInstallQueue {
    private static volatile AppInstallQueue instance;
    private List<AppItem> installQueue = new ArrayList<>();
    /**
     * Stays true from the start of an install until onInstallCompleted is called for an app that
     * is still queued; while it is true, enqueue only appends.
     */
    private boolean installing = false;

    public static AppInstallQueue getInstance() {
        if (instance == null) {
            synchronized (AppInstallQueue.class) {
                if (instance == null) {
                    instance = new AppInstallQueue();
                }
            }
        }

        return instance;
    }

    public synchronized void enqueue(final AppItem app) {
        Logger.log("PackageInstallMgr", "add install app : %s", app.getPackageName());
        if (!installQueue.contains(app)) {
            installQueue.add(app);
        }

        if (!installing) {
            installNext();
        }
    }

    public synchronized void onInstallCompleted(final AppItem app) {
        Logger.log("PackageInstallMgr", "install completed : %s", app.getPackageName());
        // A completion for an app that is not in the queue is ignored and leaves the installing
        // flag set.
        if (installQueue.contains(app)) {
            installQueue.remove(app);
            installing = false;

            installNext();
        }
    }

    private void installNext() {
        if (!CollectionUtil.isEmpty(installQueue)) {
            final AppItem app = installQueue.get(0);
            final File file = new File(app.mFilePath);
            // Removing the entry and recursing walks past every unusable entry in one call, so the
            // install that starts next is always the first usable one.
            if (!file.exists() || !ApkUtil.verifyApkMd5(file, app)) {
                Logger.log("PackageInstallMgr", "abandon install app : %s", app.getPackageName());
                installQueue.remove(app);
                installNext();
                return;
            }

            Logger.log("PackageInstallMgr", "start install app : %s", app.getPackageName());

            installing = true;
            AppNotifications.notifyInstalling(AppStoreApplication.getInstance(), app);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    ApkInstaller.install(AppStoreApplication.getInstance(), file, app.getPackageName());
                }
            });
        }
    }
}
