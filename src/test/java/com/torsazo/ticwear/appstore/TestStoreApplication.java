/*
 * Test application that, before the normal start-up runs, sets the static field named instance of
 * each listed class to null by reflection, so each of those classes builds a new singleton for the
 * new application when first asked.
 */
package com.torsazo.ticwear.appstore;

import com.torsazo.ticwear.appstore.analytics.AnalyticsTracker;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.appstore.task.AppPreloadManager;
import com.torsazo.ticwear.appstore.utils.AppInstallQueue;
import com.torsazo.ticwear.appstore.utils.AppRestoreMgr;
import com.torsazo.ticwear.appstore.utils.WatchFaceManager;
import com.torsazo.ticwear.appstore.utils.WifiRequestManager;
import com.torsazo.track.ipc.LogClient;

import java.lang.reflect.Field;

/**
 * The app as the tests start it: Robolectric keeps static fields from one test to the next in a
 * JVM, so the singletons of the previous test's app are dropped before the app starts again.
 */
public class TestStoreApplication extends AppStoreApplication {
    /**
     * Every class here must declare a static field named exactly instance; adding a class without
     * one makes onCreate throw.
     */
    private static final Class<?>[] SINGLETONS = {AppStateConverter.class, SettingsObserver.class,
            AppPreloadManager.class, MainController.class, WearMessenger.class, AppStateManager.class,
            AppDownloadManager.class, WatchFaceManager.class, AppInstallQueue.class,
            WifiRequestManager.class, AppRestoreMgr.class, AnalyticsTracker.class,
            StoreLogTracker.class, LogClient.class};

    @Override
    public void onCreate() {
        try {
            for (Class<?> type : SINGLETONS) {
                // getDeclaredField sees only fields declared by the class itself, not inherited
                // ones.
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                // The null receiver works only because the field is static; set(null, …) on an
                // instance field throws NullPointerException.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field stops the app at start-up instead of letting a test
            // run against an old singleton.
            throw new IllegalStateException(e);
        }
        // The reset comes before super.onCreate so that the start-up code creates the new
        // singletons.
        super.onCreate();
    }
}
