/*
 * Decides whether cached store data is stale. A refresh is needed when more than an hour has
 * passed since the stored load time, or when the cached home payload is empty or not tagged with
 * API level V3; release builds also apply that check to the watch-face payload.
 */
package com.torsazo.ticwear.appstore;

import android.os.SystemClock;
import android.text.TextUtils;

import com.torsazo.ticwear.appstore.utils.AppUtil;

import java.util.concurrent.TimeUnit;

public class DataRefreshChecker {
  private static final long cacheDuration = TimeUnit.HOURS.toMillis(1L);

  public static boolean isRefreshNeeded() {
    long lastLoadTimeDiff = SystemClock.elapsedRealtime() - SettingsPrefs.getLastLoadDataTime();
    boolean refreshNeeded = false;
    if (lastLoadTimeDiff > cacheDuration || !isDataCacheValid()) {
      refreshNeeded = true;
    }
    return refreshNeeded;
  }

  public static boolean isDataCacheValid() {
    String homeCache = SettingsPrefs.getLastLoadHomeData();
    String homeApiLevel = SettingsPrefs.getLastLoadHomeApiLevel();
    String watchFaceCache = SettingsPrefs.getLastLoadWatchfaceData();
    String watchFaceApiLevel = SettingsPrefs.getLastLoadWatchfaceApiLevel();
    // Outside release builds only the home cache is checked, so an empty watch-face cache never
    // forces a refresh there.
    if (!AppUtil.isReleaseBuild()) {
      return !(TextUtils.isEmpty(homeCache) || !"V3".equals(homeApiLevel));
    }
    return !(TextUtils.isEmpty(homeCache) || !"V3".equals(homeApiLevel)
        || TextUtils.isEmpty(watchFaceCache) || !"V3".
        equals(watchFaceApiLevel));
  }
}
