/*
 * Represents one section of the store home page: a ContentGroup of items tagged with a section
 * type, a column layout and a loading state. addBannerApp records a string key for each banner
 * entry added, and containsBannerApp builds a key from an AppInfo2 to test whether it was already
 * recorded. getRemainingCount subtracts the number of recorded keys from the item count.
 */
package com.torsazo.ticwear.appstore.entity;

import android.text.TextUtils;

import com.torsazo.ticwear.appstore.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeSection extends ContentGroup {


    public static final String TYPE_BANNER = "banner";
    public static final String TYPE_NEW = "new";
    public static final String TYPE_HOT_DOWNLOAD = "hot_download";
    public static final String TYPE_POPULAR = "popular";
    public static final String TYPE_WATCH_FACE = "watchface";
    public static final String TYPE_WEEKLY_HOT = "weekly_hot";
    public static final String TYPE_DOWNLOAD_RANKING = "download_ranking";
    public static final String TYPE_SPECAIL_TOPIC = "special_topic";
    public static final String TYPE_TOP_BANNER = "top_banner";
    public static final String TYPE_SEARCH_BAR = "search_bar";
    public static final String TYPE_WATCH_FACE_AREA = "watchface_area";
    public static final String TYPE_WATCH_MUST = "watchmust";
    public static final String TYPE_HOMEPAGE_BANNER = "homepage_banner";
    public static final String TYPE_HOMEPAGE = "homepage";

    /**
     * Each column layout string is paired with an item count: 5, 6 or 9.
     */
    public static final String COLUMN_TYPE_SINGLE = "single_column";
    public static final int COLUMN_TYPE_SINGLE_COUNT = 5;
    public static final String COLUMN_TYPE_TWO = "two_column";
    public static final int COLUMN_TYPE_TWO_COUNT = 6;
    public static final String COLUMN_TYPE_THREE = "three_column";
    public static final int COLUMN_TYPE_THREE_COUNT = 9;

    public static final int STATE_NORMAL = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_COMPLETED = 2;

    public String sectionType;
    public String columnType;

    /**
     * Holds one of the STATE_ constants.
     */
    public int state = STATE_NORMAL;

    /**
     * Keys are package names, numeric ids or banner ids as text. add does no duplicate check, so
     * the same key can appear twice.
     */
    public List<String> mBannerAppList = new ArrayList<>();

    public HomeSection() {

    }

    public HomeSection(String sectionType) {
        this.sectionType = sectionType;
    }

    public String getSectionType() {
        return sectionType;
    }

    public void setSectionType(String sectionType) {
        this.sectionType = sectionType;
    }

    /**
     * Returns null rather than an empty list when the group is empty. The cast throws
     * ClassCastException if any item is not an AppItem.
     */
    public List<AppItem> getAppItems() {
        if (size() < 1) return null;

        List<AppItem> appItems = new ArrayList<>();
        for (ContentItem item : getContentList()) {
            appItems.add((AppItem) item);
        }
        return appItems;
    }

    /**
     * Only the first matching branch adds a key. For example, an app with an empty package name
     * and id 42 adds "42". An app_banner whose appListItems is null or empty throws, and a style
     * matching no branch adds nothing.
     */
    public void addBannerApp(AppInfo2 app) {
        if (app.bannerApp) {
            mBannerAppList.add(app.apkPackageName);
        } else if (TextUtils.isEmpty(app.apkPackageName) && app.id != 0) {
            mBannerAppList.add("" + app.id);
        } else if ("app_banner".equals(app.bannerStyle)) {
            mBannerAppList.add(app.appListItems.get(0).apkPackageName);
        } else if ("topic_banner".equals(app.bannerStyle)
                || "pattern_banner".equals(app.bannerStyle)
                || "gif_banner".equals(app.bannerStyle)) {
            mBannerAppList.add("" + app.bannerId);
        }
    }

    /**
     * Builds the lookup key in this order: package name, then id, then banner id (except for an
     * "app_banner", which addBannerApp keys by its first app), then the first listed app's package.
     */
    public boolean containsBannerApp(AppInfo2 app) {
        // The empty default matches only if an empty key was added earlier.
        String appKey = "";
        if (!TextUtils.isEmpty(app.apkPackageName)) {
            appKey = app.apkPackageName;
        } else if (app.id != 0) {
            appKey = "" + app.id;
        } else if (app.bannerId != 0 && !"app_banner".equals(app.bannerStyle)) {
            appKey = "" + app.bannerId;
        } else if (!CollectionUtil.isEmpty(app.appListItems)) {
            appKey = app.appListItems.get(0).apkPackageName;
        }

        return mBannerAppList.contains(appKey);
    }

    /**
     * Duplicate keys are each subtracted. For example, 10 items and 3 keys give 7, and the result
     * can go below zero.
     */
    public int getRemainingCount() {
        return size() - mBannerAppList.size();
    }

    /**
     * A null sectionType counts as regular, because each equals call is made on the constant.
     */
    public boolean isRegularSection() {
        return !TYPE_HOMEPAGE_BANNER.equals(sectionType) &&
                !TYPE_HOMEPAGE.equals(sectionType) &&
                !TYPE_SPECAIL_TOPIC.equals(sectionType);
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }
}
