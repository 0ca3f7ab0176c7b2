/*
 * Front end the store's screens use to send analytics events. A single instance is created once by
 * init at application start and then fetched with getInstance. It wraps one event factory that
 * sends through the log client, or through AnalyticsTracker when the client is unavailable. The
 * track methods build click, simple or config events and add a platform property to each. The
 * static helpers turn apps and sections into property sets, and the page tracker shares the same
 * factory.
 */
package com.torsazo.ticwear.appstore.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.track.Properties;
import com.torsazo.track.TrackEvent;
import com.torsazo.track.ipc.LogClient;
import com.torsazo.track.page.PageTracker;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.entity.AppColumn;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.AppSection;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;
import com.torsazo.ticwear.appstore.utils.WearStateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StoreLogTracker {

    /**
     * Set once by init; getInstance throws until then, and a second init throws too.
     */
    @SuppressLint("StaticFieldLeak")
    private static StoreLogTracker instance;

    private final TrackEvent.EventFactory eventFactory;

    private PageTracker pageTracker;

    /**
     * The sink and the product name are both chosen once here; if the log client later becomes
     * available or the wear connection changes, events keep the choice made at construction.
     */
    private StoreLogTracker(Context context) {
        LogClient logClient = LogClient.getInstance(context);
        eventFactory = TrackEvent.EventFactory.create(
                !logClient.isAvailable() ? AnalyticsTracker.getInstance(context) : logClient,
                WearStateUtils.isWearConnected() ? "twappstore" : "awappstore", "watch");
        pageTracker = new PageTracker(eventFactory);
    }

    public static StoreLogTracker init(Context context) {
        if (instance != null) {
            throw new IllegalStateException("StoreLogTracker is already initialized.");
        }
        instance = new StoreLogTracker(context.getApplicationContext());
        return instance;
    }

    public static StoreLogTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "StoreLogTracker is not initialized, call init when application start.");
        }
        return instance;
    }

    public PageTracker getPageTracker() {
        return pageTracker;
    }

    /**
     * Maps its arguments onto a click event: category to category, action to page, label to
     * button. The params object is changed in place by withPlatformInfo.
     */
    public void trackEvent(String category, String action, String label, Properties params) {
        eventFactory.createClickEvent()
                .setPage(action)
                .setButton(label)
                .setCategory(category)
                .setProperties(withPlatformInfo(params))
                .send();
    }

    /**
     * Here action becomes the event key and label its category.
     */
    public void trackAction(String action, String label, Properties params) {
        eventFactory.createSimpleEvent()
                .setKey(action)
                .setCategory(label)
                .setProperties(withPlatformInfo(params))
                .send();
    }

    /**
     * name is sent as the event's key and value as its value.
     */
    public void trackSimpleEvent(String name, String value) {
        eventFactory.createConfigEvent()
                .setKey(name)
                .setValue(value)
                .setProperties(withPlatformInfo(null))
                .send();
    }

    /**
     * Adds the platform property to params itself and returns the same object, so a caller's
     * Properties is modified; null yields a new set holding only platform.
     */
    public Properties withPlatformInfo(Properties params) {
        if (params == null) {
            params = new Properties();
        }
        params.putProperty("platform", AppUtil.getWsChannel(AppStoreApplication.getInstance()));
        return params;
    }

    /**
     * Reads app.app directly, so an item with no app info fails here.
     */
    public static Properties appItemParams(AppItem app) {
        Properties params = new Properties();
        params.putProperty("package_name", app.getPackageName());
        params.putProperty("version_name", app.app.wearVersionName);
        params.putProperty("version_code", app.app.wearVersionCode);
        params.putProperty("summary", app.app.summary);
        params.putProperty("logo_url", app.app.logoUrl);
        params.putProperty("category_id", app.app.categoryId);
        return params;
    }

    /**
     * The package names are sent as one JSON string, made by JsonUtil from the list in the list's
     * order.
     */
    public static Properties packageNamesParams(List<AppItem> apps) {
        Properties params = new Properties();
        List<String> packageNames = new ArrayList<>();
        for (AppItem app : apps) {
            packageNames.add(app.getPackageName());
        }
        params.putProperty("package_names", JsonUtil.toJson(packageNames));
        return params;
    }

    /**
     * Builds a slim copy of each section. It keeps the section's type and, for each app, only the
     * package name, counts, price, score and update time. A section with an empty app list gets no
     * new list assigned, and the whole result is sent as one JSON string under data.
     */
    public static Properties categoriesParams(List<AppColumn> sections) {
        List<AppSection> valueSections = new ArrayList<>();
        for (AppColumn section : sections) {
            AppSection valueSection = new AppSection();
            valueSection.type = section.type;
            if (!CollectionUtil.isEmpty(section.appList)) {
                valueSection.appList = new ArrayList<>();
                for (AppInfo2 info : section.appList) {
                    AppSection.AppSummary summary = new AppSection.AppSummary();
                    summary.apkPackageName = info.apkPackageName;
                    summary.downloadCount = info.downloadCount;
                    summary.collectedNum = info.collectedNum;
                    summary.price = info.price;
                    summary.score = info.score;
                    summary.updateTime = info.updateTime;
                    valueSection.appList.add(summary);
                }
            }
            valueSections.add(valueSection);
        }
        Properties params = new Properties();
        params.putProperty("data", JsonUtil.toJson(valueSections));
        return params;
    }

    /**
     * Any exception stops the loop and is only logged, so the JSON holds the packages gathered
     * before it: a failure on the third package returns the first two, and a failure in
     * getInstalledPackages returns an empty list.
     */
    public String installedAppsJson() {
        List<Object> list = new ArrayList<>();
        try {
            PackageManager pm = AppStoreApplication.getInstance().getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            AppStoreApplication context = AppStoreApplication.getInstance();
            for (PackageInfo packageInfo : packages) {
                JSONObject map = new JSONObject();
                map.put("apk_package_name", packageInfo.packageName);
                map.put("version_name", packageInfo.versionName);
                map.put("version_code", Integer.valueOf(packageInfo.versionCode));
                map.put("sign_sha1", AppUtil.getSignatures(context, packageInfo.packageName));
                list.add(map);
            }
        } catch (Exception e) {
            Logger
                    .warn("StoreLogTracker", "trackInstalledAppInfos " + e);
        }
        return JsonUtil.toJson(list);
    }

    /**
     * Sends the auto-update setting at most once per local calendar day; the stored time is
     * written only after the event is sent.
     */
    public void trackAutoUpdate() {
        long lastTime = SettingsPrefs.getLastTrackConfigTime();
        long newTime = System.currentTimeMillis();
        if (!isSameDay(lastTime, newTime)) {
            trackSimpleEvent("auto_update", SettingsPrefs.isAutoUpdate() ? "1" : "0");
            SettingsPrefs.setLastTrackConfigTime(newTime);
        }
    }

    /**
     * Compares year, month and day in the default time zone, not elapsed time: 23:59 and 00:01 on
     * the next day are two minutes apart but give false.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(time1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(time2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }
}
