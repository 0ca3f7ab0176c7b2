/*
 * Decides whether a feed item is a banner and maps it to an item-type number, using the banner
 * flag, the style string, the package name and the id.
 */
package com.torsazo.ticwear.appstore.utils;

import android.text.TextUtils;

import com.torsazo.ticwear.appstore.entity.AppInfo2;

public class BannerUtil {
    public static boolean isBanner(AppInfo2 item) {
        // && binds tighter than ||, so this is true when bannerApp is set, or when the package
        // name is empty and id is non-zero, or when the style is one of the four banner styles.
        // Example: an item with no package, id 5 and no style is a banner.
        return item.bannerApp || TextUtils.isEmpty(item.apkPackageName) && item.id != 0
                || "topic_banner".equals(item.bannerStyle)
                || "pattern_banner".equals(item.bannerStyle)
                || "gif_banner".equals(item.bannerStyle)
                || "app_banner".equals(item.bannerStyle);
    }

    // Maps the banner style to its item type; -1 if none applies
    public static int getBannerType(AppInfo2 item) {
        // A known style takes precedence, so an app_banner item that also has a package name gets
        // 26, not 21. Only items without a known style fall through to the package and id tests.
        int bannerType = -1;
        if ("topic_banner".equals(item.bannerStyle)) {
            bannerType = 23;
        } else if ("pattern_banner".equals(item.bannerStyle)) {
            bannerType = 24;
        } else if ("gif_banner".equals(item.bannerStyle)) {
            bannerType = 25;
        } else if ("app_banner".equals(item.bannerStyle)) {
            bannerType = 26;
        } else {
            if (!TextUtils.isEmpty(item.apkPackageName)) {
                bannerType = 21;
            } else if (TextUtils.isEmpty(item.apkPackageName) && item.id != 0) {
                bannerType = 14;
            }
        }
        return bannerType;
    }
}
