/*
 * Typed getters and setters over one private SharedPreferences file named settings, reached
 * through the application instance. Every setter uses apply(), which updates the in-memory values
 * at once and writes to disk in the background, so a getter called right after a setter sees the
 * new value. Each getter supplies a default for keys that were never written, and those defaults
 * decide behaviour on a fresh install, such as auto-update being on and the cached home and
 * watch-face data counting as invalid.
 */
package com.torsazo.ticwear.appstore;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs {
  /**
   * Returns the same settings file that every accessor below uses, so code going through it reads
   * and writes the same keys.
   */
  public static SharedPreferences getPreferences() {
    Context context = AppStoreApplication.getInstance();
    return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  /**
   * Stored as given; getHotSearch returns an empty string until this has been called.
   */
  public static void setHotSearch(String hotSearch) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putString("hot_search", hotSearch).apply();
  }

  public static String getHotSearch() {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    return sp.getString("hot_search", "");
  }

  /**
   * As with every setter here, the write is queued with apply(), so a failed disk write is not
   * reported to the caller.
   */
  public static void setAutoUpdate(boolean auto) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putBoolean("auto_update", auto).apply();
  }

  /**
   * Defaults to true, so auto-update is on until it is turned off.
   */
  public static boolean isAutoUpdate() {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    return sp.getBoolean("auto_update", true);
  }

  public static void setLastTrackConfigTime(long time) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putLong("last_track_config_time", time).apply();
  }

  /**
   * Returns 0 when no time was ever stored.
   */
  public static long getLastTrackConfigTime() {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    return sp.getLong("last_track_config_time", 0);
  }

  public static void setPairedPlatform(String platform) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putString("paired_platform", platform).apply();
  }

  /**
   * Returns "unknown" until a platform has been stored.
   */
  public static String getPairedPlatform() {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    return sp.getString("paired_platform", "unknown");
  }

  public static void setIosWifiRequested(boolean requested) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putBoolean("ios_wifi_requested", requested).apply();
  }

  public static void setCompanionPkg(String pkg) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putString("companion_pkg", pkg).apply();
  }

  /**
   * Empty string until a companion package has been stored.
   */
  public static String getCompanionPkg() {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    return sp.getString("companion_pkg", "");
  }

  public static void setCompanionPkgSyncDone(boolean done) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putBoolean("companion_pkg_sync_done", done).apply();
  }

  /**
   * False until setCompanionPkgSyncDone(true) is called, so a fresh install counts as not synced.
   */
  public static boolean isCompanionPkgSyncDone() {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    return sp.getBoolean("companion_pkg_sync_done", false);
  }

  /**
   * Stored as a plain int; no range check is made here.
   */
  public static void setPaymentPayway(int payway) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putInt("payment_payway", payway).apply();
  }

  /**
   * Returns 3 when no value was ever stored.
   */
  public static int getPaymentPayway() {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    return sp.getInt("payment_payway", 3);
  }

  public static void setIgnoreMobileData(boolean ignore) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putBoolean("ignore_mobile_data", ignore).apply();
  }

  public static boolean isIgnoreMobileData() {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    return sp.getBoolean("ignore_mobile_data", false);
  }

  public static void setShowDevMode(boolean show) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putBoolean("show_dev_mode", show).apply();
  }

  /**
   * Both developer-mode flags default to false and use separate keys, so showing the option and
   * turning the mode on are stored independently.
   */
  public static boolean isShowDevMode() {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    return sp.getBoolean("show_dev_mode", false);
  }

  public static void setDevModeOn(boolean on) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putBoolean("dev_mode_on", on).apply();
  }

  public static boolean isDevModeOn() {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    return sp.getBoolean("dev_mode_on", false);
  }

  /**
   * Holds the JSON of the launch image metadata written by LaunchImageUtil.fetchLaunchImage.
   */
  public static void setLaunchImage(String launchImageData) {
    Context context = AppStoreApplication.getInstance();
    context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("launch_image", launchImageData).apply();
  }

  /**
   * An empty string here makes getCachedLaunchImageInfo return null.
   */
  public static String getLaunchImage() {
    return AppStoreApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("launch_image", "");
  }

  /**
   * DataRefreshChecker subtracts this value from SystemClock.elapsedRealtime(), so it must use
   * that since-boot clock in milliseconds for the one-hour age check to hold.
   */
  public static void setLastLoadDataTime(long time) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putLong("last_load_data_time", time).apply();
  }

  /**
   * The default of 0 makes the age computed in DataRefreshChecker equal to the time since boot.
   */
  public static long getLastLoadDataTime() {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    return sp.getLong("last_load_data_time", 0);
  }

  /**
   * Home payload read by DataRefreshChecker.isDataCacheValid, which treats an empty value as
   * invalid.
   */
  public static void setLastLoadHomeData(String data) {
    Context context = AppStoreApplication.getInstance();
    SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    sp.edit().putString("last_load_home_data", data).apply();
  }

  public static String getLastLoadHomeData() {
    return AppStoreApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).
        getString("last_load_home_data", "");
  }

  /**
   * isDataCacheValid accepts only the exact string V3; the empty default or any other level makes
   * the cache invalid.
   */
  public static void setLastLoadHomeApiLevel(String apiLevel) {
    AppStoreApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().
        putString("last_load_home_api_level", apiLevel).apply();
  }

  public static String getLastLoadHomeApiLevel() {
    return AppStoreApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("last_load_home_api_level", "");
  }

  /**
   * The watch-face payload and its level, set below, are checked by isDataCacheValid only in
   * release builds.
   */
  public static void setLastLoadWatchfaceData(String data) {
    AppStoreApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().
        putString("last_load_watchface_data", data).apply();
  }

  public static String getLastLoadWatchfaceData() {
    return AppStoreApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("last_load_watchface_data", "");
  }

  public static void setLastLoadWatchfaceApiLevel(String apiLevel) {
    AppStoreApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().
        putString("last_load_watchface_api_level", apiLevel).apply();
  }

  public static String getLastLoadWatchfaceApiLevel() {
    return AppStoreApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("last_load_watchface_api_level", "");
  }

  public static void setNeedRemindUserRestoreApps(boolean isNeedRemind) {
    AppStoreApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().
        putBoolean("need_remind_user_restore_apps", isNeedRemind).apply();
  }

  /**
   * Returns false until setNeedRemindUserRestoreApps(true) has been called.
   */
  public static boolean isNeedRemindUserRestoreApps() {
    return AppStoreApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getBoolean("need_remind_user_restore_apps", false);
  }
}
