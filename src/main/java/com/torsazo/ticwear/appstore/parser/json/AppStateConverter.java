/*
 * Turns server AppInfo2 records into AppItem objects and keeps one AppItem per package through the
 * AppStateManager cache, so repeated conversions update the same object that sections and lists
 * already hold.
 */
package com.torsazo.ticwear.appstore.parser.json;

import android.text.TextUtils;

import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;

public class AppStateConverter extends BaseConverter<AppInfo2, AppItem> {
  private static AppStateConverter instance = null;

  private AppStateConverter() {}

  public static AppStateConverter getInstance() {
    if (instance == null) {
      instance = new AppStateConverter();
    }
    return instance;
  }

  @Override
  public AppItem convert(AppInfo2 app) {
    if(TextUtils.isEmpty(app.apkPackageName)){
        AppItem appItem = new AppItem(app);
        appItem.setType("type_banner");
        return  appItem;
    }

    AppItem appItem = findState(app.apkPackageName);
    if (appItem == null) {
      appItem = new AppItem(app);
      saveState(appItem);
    } else {
      AppInfo2 cacheApp = appItem.app;
      if (cacheApp != null && app.isSameWearApp(cacheApp)) {
        app.mergeFrom(cacheApp);
        appItem.app = app;
      } else {
        appItem.app = app;
      }
      if (appItem.mAppStatus == AppItem.APP_STATUS_NON ||
          appItem.mAppStatus == AppItem.APP_STATUS_INSTALLED ||
          appItem.mAppStatus == AppItem.APP_STATUS_UPDATE) {
        AppStateManager.getInstance().refreshLocalInfo(appItem);
      }
    }
    return appItem;
  }

  AppItem findState(String key) {
    return AppStateManager.getInstance().getApp(key);
  }

  void saveState(AppItem state) {
    AppStateManager.getInstance().cacheApp(state);
  }
}
