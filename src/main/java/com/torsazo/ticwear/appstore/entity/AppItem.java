/*
 * Models one watch app entry in the store, combining the server's AppInfo2 data with local install
 * and download state held in public fields that callers set directly. The status getters read the
 * raw mDownloadStatus byte and the flag fields. The static converters copy the same thirteen
 * AppInfo2 fields to and from the LocalApp and AppRecord database entities. Fields they do not
 * list, such as banner data, are left at their defaults, so a round trip drops them.
 */
package com.torsazo.ticwear.appstore.entity;

import com.torsazo.ticwear.appstore.database.AppRecord;
import com.torsazo.ticwear.appstore.database.LocalApp;

public class AppItem extends ContentItem {

    public LocalApp localApp;

    public AppInfo2 app;

    public boolean isUpdate;

    public String mFilePath;//app下载到本地的地址

    public boolean isDownIgnore;//是否终止下载

    public boolean isSystemApp;//是否是系统App

    public boolean isSystemUpdatedApp;//是否是系统App。以用户的方式安装

    public String mPackageName;

    public static final int APP_STATUS_NON = 0;
    public static final int APP_STATUS_INSTALLED = 1;
    public static final int APP_STATUS_UPDATE = 2;
    public static final int APP_STATUS_DOWNLOADING = 3;
    public static final int APP_STATUS_INSTALLING = 4;
    public static final int APP_STATUS_UNINSTALLING = 5;

    /**
     * Holds one of the APP_STATUS_ constants and starts as APP_STATUS_NON.
     */
    public int mAppStatus = APP_STATUS_NON;
    public String mLocalVersionName;//本地版本
    public int mLocalVersionCode;

    /**
     * Raw status code read by isDownloadActive, isDownloaded and isInstalling. The default 0 makes
     * all three return false.
     */
    public byte mDownloadStatus = 0;//下载状态
    public int mDownloadedSize;//已下载多大
    public int mTotalFileSize;
    /**
     * Starts at Integer.MIN_VALUE rather than 0 until a download id is assigned.
     */
    public int mDownloadId = Integer.MIN_VALUE;

    public float mProgress = 0.0f;

    public String mWearMd5;
    public String mWearApkUrl;

    public boolean isPreloadedApp = false;

    public int score = -1;

    //重试下载次数
    public int retryDownloadCount = 0;

    public void setPreloadedApp(boolean preloadedApp) {
        isPreloadedApp = preloadedApp;
    }

    public boolean isPreloadedApp() {
        return isPreloadedApp;
    }

    /**
     * True only when app is set and its wearStandalone is exactly 1. An item built with the no-arg
     * constructor and no app returns false.
     */
    public boolean isWearStandalone() {
        return app != null && app.wearStandalone == 1;
    }

    /**
     * Unlike the AppInfo2 constructor, this one sets the item type, to "type_watch_app".
     */
    public AppItem() {
        setType("type_watch_app");
    }


    public AppItem(AppInfo2 app) {
        this.app = app;
    }


    /**
     * Codes 1, 2, 3, 5 and 6 count as active; every other code, including 0 and 4, does not. Code
     * 1 is also what isDownloaded checks, so a downloaded item still reports as active.
     */
    public boolean isDownloadActive() {
        boolean isActive;
        switch (mDownloadStatus) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
                isActive = true;
                break;
            default:
                isActive = false;
                break;
        }
        return isActive;

    }

    public boolean isDownloaded() {
        return 1 == this.mDownloadStatus;
    }

    public boolean isInstalling() {
        // Codes 4 and -3 are outside the set isDownloadActive accepts, so an installing item never
        // reports as active.
        return 4 == this.mDownloadStatus || -3 == this.mDownloadStatus;
    }

    /**
     * When app is set its apkPackageName wins, even if null, and mPackageName is not consulted.
     */
    public String getPackageName() {
        if (app != null) {
            return app.apkPackageName;
        } else {
            return mPackageName;
        }
    }

    /**
     * A preloaded app counts as ignored even when isDownIgnore is false.
     */
    public boolean isDownloadIgnored() {
        return isDownIgnore || isPreloadedApp;
    }

    public boolean isBannerType() {
        return "type_banner".equals(type);
    }

    /**
     * The online id is turned into text and parsed by Integer.valueOf, which throws
     * NumberFormatException if that text is not a valid int.
     */
    public static AppInfo2 fromLocalApp(LocalApp localApp) {
        AppInfo2 appInfo = new AppInfo2();
        appInfo.developerName = localApp.getDeveloperName();
        appInfo.wearFileSize = localApp.getWearFileSize();
        appInfo.logoUrl = localApp.getLogoUrl();
        appInfo.name = localApp.getName();
        appInfo.id = Integer.valueOf("" + localApp.getOnlineId());
        appInfo.apkPackageName = localApp.getPackageName();
        appInfo.wearVersionName = localApp.getWearVersionName();
        appInfo.wearVersionCode = localApp.getWearVersionCode();
        appInfo.wearApkMd5 = localApp.getWearApkMd5();
        appInfo.summary = localApp.getSummary();
        appInfo.score = localApp.getScore();
        appInfo.downloadCount = localApp.getDownloadCount();
        appInfo.wearStandalone = localApp.getWearStandalone();
        return appInfo;
    }

    /**
     * Inverse of fromLocalApp over the same thirteen fields.
     */
    public static LocalApp toLocalApp(AppInfo2 appInfo2) {
        LocalApp localApp = new LocalApp();
        localApp.setDeveloperName(appInfo2.developerName);
        localApp.setWearFileSize(appInfo2.wearFileSize);
        localApp.setLogoUrl(appInfo2.logoUrl);
        localApp.setName(appInfo2.name);
        localApp.setOnlineId(appInfo2.id);
        localApp.setPackageName(appInfo2.apkPackageName);
        localApp.setWearVersionName(appInfo2.wearVersionName);
        localApp.setWearVersionCode(appInfo2.wearVersionCode);
        localApp.setWearApkMd5(appInfo2.wearApkMd5);
        localApp.setSummary(appInfo2.summary);
        localApp.setScore(appInfo2.score);
        localApp.setDownloadCount(appInfo2.downloadCount);
        localApp.setWearStandalone(appInfo2.wearStandalone);
        return localApp;
    }

    /**
     * Stores fields in the AppRecord fields of the same names. fromLocalAppRecord reads them
     * back, so the two methods must change together.
     */
    public static AppRecord toLocalAppRecord(AppInfo2 appInfo2) {
        AppRecord appRecord = new AppRecord();
        appRecord.setDeveloperName(appInfo2.developerName);
        appRecord.setWearFileSize(appInfo2.wearFileSize);
        appRecord.setLogoUrl(appInfo2.logoUrl);
        appRecord.setName(appInfo2.name);
        // The AppInfo2 id is stored as the record id, and score goes into rating below.
        appRecord.setRecordId(appInfo2.id);
        appRecord.setPackageName(appInfo2.apkPackageName);
        appRecord.setWearVersionName(appInfo2.wearVersionName);
        appRecord.setWearVersionCode(appInfo2.wearVersionCode);
        appRecord.setWearApkMd5(appInfo2.wearApkMd5);
        appRecord.setSummary(appInfo2.summary);
        appRecord.setRating(appInfo2.score);
        appRecord.setDownloadCount(appInfo2.downloadCount);
        appRecord.setWearStandalone(appInfo2.wearStandalone);
        return appRecord;
    }

    /**
     * Reads back field for field what toLocalAppRecord wrote. The record id goes through
     * Integer.valueOf and throws if its text is not a valid int.
     */
    public static AppInfo2 fromLocalAppRecord(AppRecord appRecord) {
        AppInfo2 appInfo = new AppInfo2();
        appInfo.developerName = appRecord.getDeveloperName();
        appInfo.wearFileSize = appRecord.getWearFileSize();
        appInfo.logoUrl = appRecord.getLogoUrl();
        appInfo.name = appRecord.getName();
        appInfo.id = Integer.valueOf(appRecord.getRecordId() + "");
        appInfo.apkPackageName = appRecord.getPackageName();
        appInfo.wearVersionName = appRecord.getWearVersionName();
        appInfo.wearVersionCode = appRecord.getWearVersionCode();
        appInfo.wearApkMd5 = appRecord.getWearApkMd5();
        appInfo.summary = appRecord.getSummary();
        appInfo.score = appRecord.getRating();
        appInfo.downloadCount = appRecord.getDownloadCount();
        appInfo.wearStandalone = appRecord.getWearStandalone();
        return appInfo;
    }
}
