package com.torsazo.ticwear.appstore.utils;

import com.android.volley.Request;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.network.ApiManager;

/**
 * Sends app events to the per-user endpoint. A report is skipped silently when the account is not
 * subscribed, and in that case the callback is never called.
 */
public class AppEventReporter {

    /**
     * 上报用户事件
     * @param appInfo 应用详情
     * @param event 事件
     * @param callback 请求回调
     */
    private static void sendEvent(AppInfo2 appInfo, String event, ApiManager.ResponseCallback callback) {
        if (!AppUtil.isAccountVerified(AppStoreApplication.getInstance())) {
            return;
        }
        // appInfo must not be null. Its package name goes into the URL together with the event
        // name.
        String url = AppUtil.getUserAppUrl(AppStoreApplication.getInstance(), event, appInfo.apkPackageName);
        ApiManager.sendJsonRequestWithCallback(Request.Method.POST, url, null, callback);
    }

    /**
     * 应用下载
     * @param appInfo 应用详情
     * @param callback 请求回调
     */
    public static void reportDownload(AppInfo2 appInfo, ApiManager.ResponseCallback callback) {
        sendEvent(appInfo, "download_success", callback);
    }

    /**
     * 应用安装
     * @param appInfo 应用详情
     * @param callback 请求回调
     */
    public static void reportInstall(AppInfo2 appInfo, ApiManager.ResponseCallback callback) {
        sendEvent(appInfo, "install_success", callback);
    }

    /**
     * 应用卸载
     * @param appInfo 应用详情
     * @param callback 请求回调
     */
    public static void reportDelete(AppInfo2 appInfo, ApiManager.ResponseCallback callback) {
        sendEvent(appInfo, "delete", callback);
    }

    /**
     * 应用收藏
     * @param appInfo 应用详情
     * @param callback 请求回调
     */
    public static void reportCollect(AppInfo2 appInfo, ApiManager.ResponseCallback callback) {
        sendEvent(appInfo, "collect", callback);
    }

    /**
     * 取消收藏
     * @param appInfo 应用详情
     * @param callback 请求回调
     */
    public static void reportCancelCollect(AppInfo2 appInfo, ApiManager.ResponseCallback callback) {
        sendEvent(appInfo, "cancel_collect", callback);
    }

}
