/*
 * Decides which server-listed preload apps to download and remembers the outcome across restarts.
 * loadPreloadedApps reads two JSON lists from SharedPreferences, checkPreloaded fetches the
 * current list over an unmetered network, and updatePreloaded queues downloads for packages not
 * yet finished. setPreloadStatus later records a result. The lock is held only around
 * SharedPreferences reads and writes, not around the two lists.
 */
package com.torsazo.ticwear.appstore.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.AppJobService;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.parser.json.AppStateConverter;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.PackageStatus;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.net.api.RelatedAppsResponse;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.CollectionUtil;
import com.torsazo.ticwear.appstore.utils.ConnectionUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class AppPreloadManager {
  private static AppPreloadManager instance;

  /**
   * Entries for the latest server list; an entry that is already finished is the same object as in
   * finishedApps, so a status change shows in both.
   */
  private List<PackageStatus> preloadedApps = new ArrayList<>();
  private List<PackageStatus> finishedApps = new ArrayList<>();

  /**
   * A zero-length array used only as a monitor object.
   */
  private final byte[] lock = new byte[0];

  public static synchronized AppPreloadManager getInstance() {
    if (instance == null) {
      instance = new AppPreloadManager();
    }
    return instance;
  }

  /**
   * Appends to the lists without clearing them, so a second call adds the stored entries again; a
   * missing key yields the empty default, which is skipped.
   */
  public void loadPreloadedApps() {
    String preloaded = loadPreloaded();
    Logger.log("AppPreloadedManager", "init preload apps:" + preloaded);
    if (!TextUtils.isEmpty(preloaded)) {
      List<PackageStatus> results = JsonUtil.parseJsonArray(preloaded, PackageStatus.class);
      if (!CollectionUtil.isEmpty(results)) {
        preloadedApps.addAll(results);
      }
    }

    String finished = loadFinished();
    Logger.log("AppPreloadedManager", "init finished preload apps:" + finished);
    if (!TextUtils.isEmpty(finished)) {
      List<PackageStatus> results = JsonUtil.parseJsonArray(finished, PackageStatus.class);
      if (!CollectionUtil.isEmpty(results)) {
        finishedApps.addAll(results);
      }
    }
  }

  /**
   * callback.onDone runs on every exit: no unmetered network, a failed or unsuccessful response, a
   * Volley error, or after the update; a null callback is allowed.
   */
  public void checkPreloaded(final Context context, final AppJobService.Callback callback) {
    Logger.log("AppPreloadedManager", "checkAppPreloaded");
    if (!ConnectionUtil.isUnmeteredNetwork(context)) {
      Logger.log("AppPreloadedManager", "not wifi, job finished.");
      if (callback != null) {
        callback.onDone();
      }
      return;
    }
    ApiManager.sendJsonRequest(Request.Method.GET, AppUtil.getPreloadedUrl(context), null, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        Logger.log("AppPreloadedManager", "checkAppPreload response = " + response);
        RelatedAppsResponse result = JsonUtil.parseJson(response, RelatedAppsResponse.class);
        if (result == null || !result.isSuccess()) {
          if (callback != null) {
            callback.onDone();
          }
          return;
        }
        // Conversion caches each item and refreshes its installed state, so mAppStatus is current
        // when updatePreloaded reads it.
        List<AppItem> appItems = AppStateConverter.getInstance().convertAll(result.data);
        updatePreloaded(appItems);
        if (callback != null) {
          callback.onDone();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Logger.log("AppPreloadedManager", "checkAppPreload error = " + error.getMessage());
        if (callback != null) {
          callback.onDone();
        }
      }
    });
  }

  /**
   * Rebuilds preloadedApps from the server list. For a package with no finished entry, INSTALLED
   * creates an entry with status 1 in both lists, while any other status, such as UPDATE, queues a
   * download marked as preloaded and keeps the new entry only in preloadedApps. A package already
   * finished reuses that entry and nothing is downloaded.
   */
  private void updatePreloaded(List<AppItem> apps) {
    preloadedApps.clear();
    for (AppItem item : apps) {
      Logger.log("AppPreloadedManager", "preloaded app: pkg = " + item.getPackageName() + ", local version code = " +
          item.mLocalVersionCode + ", online version code = " + item.app.wearVersionCode + ", app status = " +
          item.mAppStatus);
      // An app not yet recorded is marked finished if already up to date, otherwise queued for download
      PackageStatus finished = findFinished(item.getPackageName());
      if (finished == null) {
        finished = new PackageStatus();
        finished.pkgName = item.getPackageName();
        if (item.mAppStatus == AppItem.APP_STATUS_INSTALLED) {
          finished.status = 1;
          finishedApps.add(finished);
        } else {
          item.setPreloadedApp(true);
          AppDownloadManager.getInstance().addTask(item);
        }
      }
      preloadedApps.add(finished);
    }
    // Both lists are written after the loop so that storage matches the rebuilt state.
    saveFinished(JsonUtil.toJson(finishedApps));
    savePreloaded(JsonUtil.toJson(preloadedApps));
  }

  /**
   * Packages outside the current preload list are ignored. The status is set on the shared entry,
   * which joins finishedApps at most once, and only the finished list is written here.
   */
  public void setPreloadStatus(String pkgName, int status) {
    PackageStatus installed = findPreloaded(pkgName);
    if (installed == null) {
      return;
    }
    installed.status = status;
    if (findFinished(pkgName) == null) {
      finishedApps.add(installed);
    }
    saveFinished(JsonUtil.toJson(finishedApps));
  }

  /**
   * A linear search that returns the first entry with that name, or null.
   */
  public PackageStatus findPreloaded(String pkgName) {
    for (PackageStatus status : preloadedApps) {
      if (status.pkgName.equals(pkgName)) {
        return status;
      }
    }
    return null;
  }

  public PackageStatus findFinished(String pkgName) {
    for (PackageStatus status : finishedApps) {
      if (status.pkgName.equals(pkgName)) {
        return status;
      }
    }
    return null;
  }

  /**
   * All four helpers use the preloaded_settings file under the lock; apply writes in the
   * background, so the call returns before the data reaches disk.
   */
  private void savePreloaded(String data) {
    synchronized (lock) {
      SharedPreferences sp = AppStoreApplication.getInstance().getSharedPreferences("preloaded_settings",
              Context.MODE_PRIVATE);
      sp.edit().putString("preloaded_apps", data).apply();
    }
  }

  private String loadPreloaded() {
    synchronized (lock) {
      SharedPreferences sp = AppStoreApplication.getInstance().getSharedPreferences("preloaded_settings",
              Context.MODE_PRIVATE);
      return sp.getString("preloaded_apps", "");
    }
  }

  private void saveFinished(String data) {
    synchronized (lock) {
      SharedPreferences sp = AppStoreApplication.getInstance().getSharedPreferences("preloaded_settings",
              Context.MODE_PRIVATE);
      sp.edit().putString("finished_preloaded_apps", data).apply();
    }
  }

  private String loadFinished() {
    synchronized (lock) {
      SharedPreferences sp = AppStoreApplication.getInstance().getSharedPreferences("preloaded_settings",
              Context.MODE_PRIVATE);
      return sp.getString("finished_preloaded_apps", "");
    }
  }
}
