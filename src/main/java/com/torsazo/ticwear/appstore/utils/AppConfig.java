/*
 * Process-wide settings computed once by init() and then read as static fields; until init runs
 * they hold null, 0 and false. init needs AppStoreApplication.getInstance() to be available
 * already.
 */
package com.torsazo.ticwear.appstore.utils;

import com.torsazo.ticwear.appstore.AppStoreApplication;

public class AppConfig {

    public static String deviceModel;
    public static String supportedAbis;

    public static float screenDensity;

    public static boolean hasWatchFaceMarket;

    public static void init() {
        deviceModel = AppUtil.getDeviceModel();
        supportedAbis = AppUtil.getSupportedAbis();
        // Screen width divided by 400: a screen 400 px wide gives 1.0, and one 320 px wide gives
        // 0.8.
        screenDensity = ScreenUtils.getScreenWidth(AppStoreApplication.getInstance()) / 400.f;

        // Which of the two market packages is checked depends on
        // WearStateUtils.isNotWearConnected(); in either case the package must be both installed
        // and launchable.
        hasWatchFaceMarket = WearStateUtils.isNotWearConnected()
                ? ApkUtil.isAppInstalled(AppStoreApplication.getInstance(), "com.torsazo.wear.wfmarket.aw")
                && ApkUtil.isAppLaunchable(AppStoreApplication.getInstance(), "com.torsazo.wear.wfmarket.aw")
                : ApkUtil.isAppInstalled(AppStoreApplication.getInstance(), "com.torsazo.ticwear.watchface.market")
                && ApkUtil.isAppLaunchable(AppStoreApplication.getInstance(), "com.torsazo.ticwear.watchface.market");
    }
}
