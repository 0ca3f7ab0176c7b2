/*
 * Keeps the store's in-memory state in one lazily created instance that other classes reach
 * through getInstance. AppStateConverter looks items up with getApp and adds new ones with
 * cacheApp, so every section built by setCategories or setRecommendCategories shares one AppItem
 * object per package. refreshLocalInfo works out each item's status from the installed package,
 * which needs init to have stored a Context first. recordUpdate and removeApp change the apps list
 * and copy the change into the recent-updates table on the database executor. The companion
 * methods keep the three companion collections in step.
 */
package com.torsazo.ticwear.appstore.click;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.clockwork.home.localedition.packages.client.CompanionPackage;
import com.google.android.clockwork.home.localedition.packages.client.WearablePackage;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.database.AppDaoSession;
import com.torsazo.ticwear.appstore.database.AppRecord;
import com.torsazo.ticwear.appstore.entity.AppColumn;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.DeveloperInfo;
import com.torsazo.ticwear.appstore.entity.FilterGroup;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.entity.SearchQuery;
import com.torsazo.ticwear.appstore.net.api.AppVersionResponse;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.BannerUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide cache of store state. App items are indexed by package and by id, next to the home
 * and recommend sections, developers, version histories and the companion and wearable package
 * maps.
 */
public class AppStateManager {
  private static AppStateManager instance = null;
  /**
   * Set only by init; refreshLocalInfo hands it to ApkUtil, so init must run before any item is
   * cached or refreshed.
   */
  private static Context appContext;

  private boolean ready;

  /**
   * Plain flags whose setters have no side effects; a new instance starts in the background, with
   * a reload pending and retail mode off.
   */
  private boolean inBackground = true;
  private boolean reloadNeeded = true;
  private boolean retailMode = false;

  /**
   * Both indexes hold the same AppItem objects, so a change made through one lookup shows through
   * the other; only cacheApp fills them, and it adds to appsById only when the item has app data.
   */
  private SparseArray<AppItem> appsById = new SparseArray<>();
  private HashMap<String, AppItem> appsByPackage = new HashMap<>();
  /**
   * Kept apart from the indexes above: setApps replaces it wholesale, and recordUpdate and
   * removeApp reorder it in place.
   */
  private List<AppItem> apps = new ArrayList<>();
  /**
   * Null until the matching setter runs, so their getters return null before the first load.
   */
  private List<HomeSection> categories;
  private List<HomeSection> recommendCategories;
  private List<SearchQuery> hotQueries = new ArrayList<>();

  private List<CompanionPackage> companionPackages = new ArrayList<>();
  private Map<String, CompanionPackage> companionByPackage = new HashMap<>();
  private Map<String, WearablePackage> wearableByPackage = new HashMap<>();

  private Map<Integer, DeveloperInfo> developers = new HashMap<>();
  /**
   * Both section setters write here, so a type present in both keeps the section from whichever
   * setter ran last.
   */
  private Map<String, HomeSection> categoriesByType = new HashMap<>();

  private List<FilterGroup> filterGroups = new ArrayList<>();

  private Map<Integer, List<AppVersionResponse.VersionInfo>> versionHistoryByAppId = new HashMap<>();

  public static synchronized AppStateManager getInstance() {
    if (instance == null) {
      instance = new AppStateManager();
    }
    return instance;
  }

  private AppStateManager() {}

  public static void init(Context context) {
    appContext = context;
  }

  /**
   * Status comes from the installed package: with wearVersionCode 12, a local code of 10 gives
   * UPDATE and 12 or 13 gives INSTALLED, while a disabled package gives NON whatever the versions.
   * A missing package resets the code to 0, the name to empty and the status to NON. Items without
   * app data are left untouched.
   */
  public void refreshLocalInfo(AppItem appItem) {
    if (appItem == null || appItem.app == null) {
      return;
    }
    PackageInfo packageInfo = ApkUtil.getPackageInfo(appContext, appItem.getPackageName());
    if (packageInfo != null) {
      appItem.mLocalVersionCode = packageInfo.versionCode;
      appItem.mLocalVersionName = packageInfo.versionName;
      Logger.log("AppState", "pkgName: " + appItem.getPackageName() +
              ", localVersionCode: " + appItem.mLocalVersionCode +
              ", localVersionName: " + appItem.mLocalVersionName);
      // Status: 0 = not installed or disabled, 1 = up to date, 2 = update available
      if (appItem.app.wearVersionCode > appItem.mLocalVersionCode) {
        appItem.mAppStatus = AppItem.APP_STATUS_UPDATE;
      } else {
        appItem.mAppStatus = AppItem.APP_STATUS_INSTALLED;
      }
      appItem.isSystemApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
      appItem.isSystemUpdatedApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
      // Runs after the version comparison so that a disabled package overrides UPDATE or
      // INSTALLED.
      if(!ApkUtil.isAppEnabled(appContext,appItem.getPackageName())){
          appItem.mAppStatus = AppItem.APP_STATUS_NON;
      }

    } else {
      appItem.mLocalVersionCode = 0;
      appItem.mLocalVersionName = "";
      appItem.mAppStatus = AppItem.APP_STATUS_NON;
    }
  }

  /**
   * Refreshes local info before indexing, so a newly cached item already carries its installed
   * status; an item whose app is null can be found only by package name.
   */
  public void cacheApp(AppItem appItem) {
    if (appItem == null) {
      return;
    }
    AppStateManager.getInstance().refreshLocalInfo(appItem);
    appsByPackage.put(appItem.getPackageName(), appItem);
    if (appItem.app != null) {
      appsById.put(appItem.app.id, appItem);
    }
  }

  public AppItem getApp(String packageName) {
    if (appsByPackage.size() == 0 || TextUtils.isEmpty(packageName)) {
      return null;
    }
    return appsByPackage.get(packageName);
  }

  /**
   * A null or empty list is ignored and keeps the previous queries; otherwise the contents are
   * replaced inside the same list object that getHotQueries hands out.
   */
  public void setHotQueries(List<SearchQuery> list) {
    if (CollectionUtil.isEmpty(list)) {
      return;
    }
    hotQueries.clear();
    hotQueries.addAll(list);
  }

  public List<SearchQuery> getHotQueries() {
    return hotQueries;
  }

  /**
   * Rebuilds the home sections on each call. Each column's appList is sorted in place, then each
   * entry goes through AppStateConverter, so sections hold the cached AppItem for that package; an
   * entry that BannerUtil reports as a banner is added both as a banner and as a normal item.
   */
  public void setCategories(List<AppColumn> list) {
    categories = new ArrayList<>();
    for (AppColumn appColumn : list) {
      HomeSection category = new HomeSection();
      category.setTitle(appColumn.title);
      category.setSectionType(appColumn.type);
      category.setColumnType(appColumn.columnType);
      AppUtil.sortByOrder(appColumn.appList);
      for (AppInfo2 appInfo2 : appColumn.appList) {
        if(BannerUtil.isBanner(appInfo2)){
            category.addBannerApp(appInfo2);//添加一个banner类型
        }

        category.add(AppStateConverter.getInstance().convert(appInfo2));
        if (!CollectionUtil.isEmpty(appInfo2.appListItems)) {
          // The converted nested list is thrown away; the call runs only to create or refresh
          // cached items for those nested apps.
          AppStateConverter.getInstance().convertAll(appInfo2.appListItems);
        }
      }
      categories.add(category);
      categoriesByType.put(appColumn.type, category);
    }
  }

  public List<HomeSection> getCategories() {
    return categories;
  }

  /**
   * Built the same way as setCategories, but written into recommendCategories; the loop iterates
   * the list directly, so it must not be null.
   */
  public void setRecommendCategories(List<AppColumn> list) {
    recommendCategories = new ArrayList<>();
    for (AppColumn appColumn : list) {
      HomeSection category = new HomeSection();
      category.setTitle(appColumn.title);
      category.setSectionType(appColumn.type);
      category.setColumnType(appColumn.columnType);
      AppUtil.sortByOrder(appColumn.appList);
      for (AppInfo2 appInfo2 : appColumn.appList) {
        if(BannerUtil.isBanner(appInfo2)){
            category.addBannerApp(appInfo2);
        }
        category.add(AppStateConverter.getInstance().convert(appInfo2));
        if (!CollectionUtil.isEmpty(appInfo2.appListItems)) {
          AppStateConverter.getInstance().convertAll(appInfo2.appListItems);
        }
      }
      recommendCategories.add(category);
      categoriesByType.put(appColumn.type, category);
    }
  }

  public List<HomeSection> getRecommendCategories() {
    return recommendCategories;
  }

  public HomeSection getCategoryByType(String type) {
    return categoriesByType.get(type);
  }

  public void putDeveloper(DeveloperInfo developer) {
    developers.put(developer.developerId, developer);
  }

  public DeveloperInfo getDeveloper(int developerId) {
    return developers.get(developerId);
  }

  public void setApps(List<AppItem> list) {
    apps = list;
  }

  public List<AppItem> getApps() {
    return apps;
  }

  public void putVersionHistory(int appId, List<AppVersionResponse.VersionInfo> history) {
    versionHistoryByAppId.put(appId, history);
  }

  public List<AppVersionResponse.VersionInfo> getVersionHistory(int appId) {
    return versionHistoryByAppId.get(appId);
  }

  /**
   * Only items flagged isUpdate are recorded. An entry with the same package name is removed first
   * so the item appears once, then the item is placed at index 0. The database row is stamped with
   * the current time before scheduling and written on the session's executor, not on the caller's
   * thread.
   */
  public void recordUpdate(AppItem target) {
    if (apps == null) {
      return;
    }
    if (target != null && target.isUpdate) {
      if (containsApp(target)) {
        apps.remove(target);
      }
      apps.add(0, target);
      final AppRecord update = AppItem.toLocalAppRecord(target.app);
      update.setUpdateTime(Long.valueOf(System.currentTimeMillis()));
      final AppDaoSession daoSession = AppStoreApplication.getInstance().getDatabase();
      daoSession.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          daoSession.getRecentUpdatedAppDao().insertOrReplace(update);
        }
      });
    }
  }

  /**
   * Does nothing unless an item with the same package name is in apps; the table row is deleted by
   * app id, turned into a Long from its decimal text, so id 42 becomes key 42.
   */
  public void removeApp(final AppItem target) {
    if (containsApp(target)) {
      apps.remove(target);
      final AppRecord update = AppItem.toLocalAppRecord(target.app);
      update.setUpdateTime(Long.valueOf(System.currentTimeMillis()));
      final AppDaoSession daoSession = AppStoreApplication.getInstance().getDatabase();
      daoSession.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          daoSession.getRecentUpdatedAppDao().deleteByKey(Long.valueOf("" + target.app.id));
        }
      });
    }
  }

  /**
   * Matches by package name rather than by identity; TextUtils.equals also treats two null names
   * as equal.
   */
  private boolean containsApp(AppItem target) {
    if (apps == null || target == null) {
      return false;
    }
    for (AppItem item : apps) {
      if (TextUtils.equals(item.getPackageName(), target.getPackageName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * All three collections are cleared first, so a null or empty list leaves them empty. Each
   * package is keyed by a, and wearable entries are added only when b is non-null. When a repeats,
   * the maps keep the last entry while the list keeps every one.
   */
  public void setCompanionPackages(List<CompanionPackage> list) {
    Logger.log("AppState", "setCompanionPackageList:" + JsonUtil.toJson(list));
    companionPackages.clear();
    companionByPackage.clear();
    wearableByPackage.clear();
    if (!CollectionUtil.isEmpty(list)) {
      companionPackages.addAll(list);
      for (CompanionPackage p : list) {
        companionByPackage.put(p.a, p);
        if (p.b != null) {
          wearableByPackage.put(p.a, p.b);
        }
      }
    }
  }

  public List<CompanionPackage> getCompanionPackages() {
    return companionPackages;
  }

  /**
   * For a known key, the map entry and its place in companionPackages are replaced by a new copy,
   * and the wearable entry follows b, removed when b is null. An unknown key is added to all three.
   */
  public void updateCompanionPackage(CompanionPackage companion) {
    Logger.log("AppState", "updateCompanionPkg:" + JsonUtil.toJson(companion));
    if (companionByPackage.containsKey(companion.a)) {
      // The index is read before the map entry is replaced, because indexOf needs the old object
      // to find its slot.
      int index = companionPackages.indexOf(companionByPackage.get(companion.a));
      companionByPackage.put(companion.a, new CompanionPackage(companion.a,
          companion.b));
      companionPackages.set(index, companionByPackage.get(companion.a));
      if (companion.b != null) {
        wearableByPackage.put(companion.a, companion.b);
      } else {
        wearableByPackage.remove(companion.a);
      }
    } else {
      companionByPackage.put(companion.a, companion);
      companionPackages.add(companion);
      if (companion.b != null) {
        wearableByPackage.put(companion.a, companion.b);
      }
    }
  }

  public void deleteCompanionPackage(String packageName) {
    Logger.log("AppState", "deleteCompanionPkg:" + packageName);
    if (companionByPackage.containsKey(packageName)) {
      CompanionPackage companion = companionByPackage.get(packageName);
      companionPackages.remove(companion);
      companionByPackage.remove(packageName);
      wearableByPackage.remove(packageName);
    }
  }

  public void markReady() {
    ready = true;
  }

  public boolean isReady() {
    return ready;
  }

  public boolean hasWearable(AppItem appItem) {
    return wearableByPackage.containsKey(appItem.getPackageName());
  }

  public boolean hasCompanion(AppItem appItem) {
    return companionByPackage.containsKey(appItem.getPackageName());
  }

  /**
   * Looks for one fixed package key in the companion map, so the answer reflects only the
   * companion data stored here, not a package manager query.
   */
  public boolean isStoreAppInstalled() {
      return companionByPackage.containsKey("com.torsazo.appstore");
  }

  public void setInBackground(boolean inBackground) {
    this.inBackground = inBackground;
  }

  public boolean isInBackground() {
    return inBackground;
  }

  public void setReloadNeeded(boolean reloadNeeded) {
    this.reloadNeeded = reloadNeeded;
  }

  public boolean isReloadNeeded() {
    return reloadNeeded;
  }

  public void setRetailMode(boolean retailMode) {
    this.retailMode = retailMode;
  }

  public boolean isRetailMode() {
    return retailMode;
  }

  /**
   * Copies the groups into the existing list, which getFilterGroups hands out; addAll does not
   * accept a null argument.
   */
  public void setFilterGroups(List<FilterGroup> groups) {
    filterGroups.clear();
    filterGroups.addAll(groups);
  }

  public List<FilterGroup> getFilterGroups() {
    return filterGroups;
  }
}
