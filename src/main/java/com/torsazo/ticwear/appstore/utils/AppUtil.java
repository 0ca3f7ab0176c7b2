package com.torsazo.ticwear.appstore.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.wearable.phone.PhoneDeviceType;
import android.support.wearable.view.ConfirmationOverlay;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.AppTipActivity;
import com.torsazo.ticwear.appstore.DevSettings;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.Router;
import com.torsazo.ticwear.appstore.download.UpdateManager;
import com.torsazo.ticwear.appstore.entity.AppEntity;
import com.torsazo.ticwear.appstore.entity.AppInstallState;
import com.torsazo.ticwear.appstore.notification.AppNotificationHelper;
import com.torsazo.ticwear.appstore.pay.PayManager;
import com.torsazo.ticwear.appstore.phone.AppManager;
import com.torsazo.ticwear.appstore.ui.fragment.DownloadManageFragment;
import com.torsazo.ticwear.appstore.ui.fragment.RestoreAppListFragment;
import com.torsazo.ticwear.appstore.view.AppStoreDialog;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.info.AccountManager;
import com.torsazo.wear.info.PhoneInfo;

import shared.remote.intent.wearable.launch.RemoteIntentHelper;
import shared.wear.common.base.system.SystemPropertyReader;
import shared.wear.common.base.utils.LogUtil;
import shared.wear.common.base.utils.NetworkHelper;
import shared.wear.common.base.utils.SerialUtil;
import shared.wear.common.base.utils.SignatureHelper;
import shared.wear.common.base.utils.VersionUtil;
import shared.wear.platform.core.assistant.VpaHelper;
import shared.wear.platform.utils.EditionUtil;
import shared.wear.platform.utils.LoginHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AppUtil {
    private static final String TAG = "AppUtil";
    private static final String systemLanguage = Locale.getDefault().getLanguage().toLowerCase();
    private static String cachedChannel;
    // 3 marks the version type as not read yet
    private static int versionType = 3;
    // -1 marks the version number as not read yet
    private static int versionNumber = -1;
    private static boolean dialogShowing = false;

    public static String getDownloadUrl(Context context, AppEntity appEntity) {
        return getDownloadBaseUrl() + "/" + appEntity.id + "/1/?" + buildCommonParams(context);
    }

    public static String getPreloadedUrl(Context context) {
        return getServerHost() + "/api/preloaded/?" + buildCommonParams(context);
    }

    public static String getCheckAppVersionUrl(Context context) {
        return getServerHost() + "/api/check_app_version/?" + buildCommonParams(context) + "&apk_package_name=" + context.getPackageName();
    }

    public static String getCheckAppsVersionUrl(Context context) {
        return getServerHost() + "/api/check_apps_version/?" + buildCommonParams(context);
    }

    public static String getDeviceId(Context context) {
        return DeviceUtil.getDeviceId(context);
    }

    public static String getHotQueryUrl(Context context) {
        return getServerHost() + "/api/hot_query/?" + buildCommonParams(context);
    }

    public static String getLaunchImageUrl(Context context) {
        return getServerHost() + "/api/launch/image/?" + buildCommonParams(context);
    }

    public static String getReportMessageUrl(Context context) {
        return getServerHost() + "/report/app/message?" + buildCommonParams(context);
    }

    public static String buildCommonParams(Context context) {
        String url = "wear_appstore=" + getAppstoreFlavor(context) + "&device_id=" + getDeviceId(context) +
                "&is_ios=" + isIosPhone() + "&language=" + getLocaleTag() +
                "&cpu=" + DeviceConfig.cpu + "&watch_model=" + DeviceConfig.watchModel +
                "&serial_number=" + SerialUtil.getSerialNumber() + "&wear_appstore_version=" + 1 +
                "&platform=" + getServerDomain() + "&android_api_level=" + Build.VERSION.SDK_INT +
                "&appkey=" + getWsChannel(context) + "&version=" + VersionUtil.getVersion() +
                "&device_type=" + 1 + "&filter_watchface=" + (DeviceConfig.filterWatchface ? "1" : "0") +
                "&watch_device=" + encodeUrlParam(Build.DEVICE) +
                "&fingerprint=" + encodeUrlParam(Build.FINGERPRINT) + "&watch_brand=" + encodeUrlParam(Build.BRAND);
        String wwid = getWwid(context);
        if (!TextUtils.isEmpty(wwid)) {
            url = url + "&wwid=" + wwid;
        }
        String uid = getUid(context);
        if (!TextUtils.isEmpty(uid)) {
            url = url + "&uid=" + uid;
        }
        if (BuildVariant.isVendorOs()) {
            url = url + "&system_version_type=" + getVersionType() + "&system_version_number=" + getVersionNumber();
            url = url + "&system_channel=" + getChannel() + "&wear_exist_account=1";
        } else {
            url = url + "&wear_exist_account=" + (AccountManager.hasAccount(context) ? 1 : 0);
        }
        url = url + "&system_build_id=" + encodeUrlParam(Build.ID);
        url = url + "&system_build_number=" + encodeUrlParam(Build.DISPLAY);
        url = url + "&filter_tic_apps=" + (!PhoneInfo.isAvailable(context) ? 1 : 0);
        return url;
    }

    public static boolean hasSetWatchFacePrivilege(Context context) {
        return BuildVariant.isVendorOs() || (BuildVariant.isWearOs() && PermissionUtil.hasPermission(context, "com.google.android.permission.SET_WATCH_FACE_PRIVILEGED"));
    }

    public static String getAccountEmail(Context context) {
        if (isAccountSupported(context)) {
            return AccountManager.getInstance(context).getEmail();
        }
        return "";
    }

    public static String getUid(Context context) {
        if (isAccountSupported(context)) {
            return AccountManager.getInstance(context).getUid();
        }
        return "";
    }

    public static String getWwid(Context context) {
        if (isAccountSupported(context)) {
            return AccountManager.getInstance(context).getWwid();
        }
        return "";
    }

    public static void openDataRoamingSettings(Context context) {
        Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 103);
        } else {
            context.startActivity(intent);
        }
    }

    public static void openSimSettings(Context context) {
        Intent intent = new Intent("com.torsazo.ticwear.action.ACTION_SIM_SETTINGS");
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 103);
        } else {
            context.startActivity(intent);
        }
    }

    public static boolean isAccountSupported(Context context) {
        if (BuildVariant.isWearOs()) {
            return AccountManager.hasAccount(context);
        }
        return true;
    }

    public static boolean isAccountVerified(Context context) {
        if (isAccountSupported(context)) {
            return AccountManager.getInstance(context).isLoggedIn();
        }
        return false;
    }

    public static void showLoginTip(Context context) {
        if (BuildVariant.isVendorOs()) {
            ToastUtil.showToast(R.string.account_login_tip);
        } else if (LoginHelper.canStartLogin(context)) {
            LoginHelper.startLogin(context, false);
        } else {
            ToastUtil.showToast(R.string.account_login_tip);
        }
    }

    public static Dialog createMobileDataDialog(final Context context) {
        final AppStoreDialog dialog = new AppStoreDialog(context);
        dialog.setIcon(R.drawable.ic_appstore);
        dialog.setMessage(R.string.alert_4g_msg);
        dialog.addButton(R.drawable.ic_wifi_24dp, R.string.alert_4g_connect_wifi, new View.OnClickListener() {
            public void onClick(View v) {
                AppUtil.openWifiSettings(context, 105);
                dialog.dismiss();
            }
        });
        dialog.addButton(R.drawable.ic_signal_cellular_alt_24dp, R.string.alert_4g_continue_download, new View.OnClickListener() {
            public void onClick(View v) {
                UpdateManager.getInstance().setWifiOnly(false);
                UpdateManager.getInstance().resumeDownloads();
                dialog.dismiss();
            }
        });
        dialog.addButton(R.drawable.tic_ic_btn_cancel, R.string.alert_4g_cancel, new View.OnClickListener() {
            public void onClick(View v) {
                UpdateManager.getInstance().cancelDownloads();
                dialog.dismiss();
            }
        });
        showDialog(context, dialog);
        return dialog;
    }

    public static void showRestoreAppsDialog(final Context context) {
        if (DevSettings.shouldRestoreApps()) {
            final AppStoreDialog dialog = new AppStoreDialog(context, R.style.RestoreAppDialogStyle);
            dialog.setIcon(R.drawable.ic_appstore);
            dialog.setTitle(R.string.restore_apps_title);
            dialog.setMessage(R.string.restore_apps_content);
            dialog.addButton(R.drawable.tic_ic_btn_ok, R.string.restore_apps_install, new View.OnClickListener() {
                public void onClick(View v) {
                    List<AppInstallState> enableApps = RestoreAppsHelper.getInstance().getRestoreApps();
                    if (!ListUtil.isEmpty(enableApps)) {
                        UpdateManager.getInstance().startDownloads(enableApps);
                    }
                    ((MainActivity) context).showFragment(DownloadManageFragment.newInstance());
                    dialog.dismiss();
                }
            });
            dialog.addButton(R.drawable.tic_ic_btn_ok, R.string.restore_apps_show_more, new View.OnClickListener() {
                public void onClick(View v) {
                    ((MainActivity) context).showFragment(RestoreAppListFragment.newInstance());
                    dialog.dismiss();
                }
            });
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                AppNotificationHelper.showRestoreNotification(AppStoreApplication.getInstance());
                return;
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
            RestoreAppsHelper.getInstance().markRestoreShown();
        }
    }

    public static void showLogoutDialog(final Context context) {
        final AppStoreDialog dialog = new AppStoreDialog(context);
        dialog.setIcon(R.drawable.ic_tic);
        dialog.setMessage(R.string.account_logout_desc);
        dialog.addButton(R.drawable.tic_ic_btn_ok, R.string.dialog_confirm, new View.OnClickListener() {
            public void onClick(View v) {
                if (VpaHelper.isVpaActive()) {
                    AppUtil.showLogoutVpaDialog(context);
                    dialog.dismiss();
                    return;
                }
                AccountManager.getInstance(context).logout();
                dialog.dismiss();
                new ConfirmationOverlay().setType(0).setDuration(1500).setMessage(context.getString(R.string.account_logout_success)).showOn((Activity) context);
            }
        });
        dialog.addButton(R.drawable.tic_ic_btn_cancel, R.string.dialog_cancel, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        showDialog(context, dialog);
    }

    public static void showLogoutVpaDialog(final Context context) {
        final AppStoreDialog dialog = new AppStoreDialog(context);
        dialog.setTitle(R.string.account_logout_vpa_title);
        dialog.setMessage(R.string.account_logout_vpa_desc);
        dialog.addButton(R.drawable.tic_ic_btn_ok, R.string.dialog_confirm, new View.OnClickListener() {
            public void onClick(View v) {
                AccountManager.getInstance(context).logout();
                dialog.dismiss();
                new ConfirmationOverlay().setType(0).setDuration(1500).setMessage(context.getString(R.string.account_logout_success)).showOn((Activity) context);
            }
        });
        showDialog(context, dialog);
    }

    public static void reportPhoneDeviceType(Context context) {
        int deviceType = PhoneDeviceType.getPhoneDeviceType(context);
        if (2 == deviceType) {
            DevSettings.setPhoneOsType("ios");
        } else if (1 == deviceType) {
            DevSettings.setPhoneOsType("android");
        } else {
            DevSettings.setPhoneOsType("unknown");
        }
    }

    public static String getApkFilePath(Context context, AppEntity appEntity) {
        return getApkSavePath(context, appEntity.apkPackageName, appEntity.wearVersionCode);
    }

    public static String getServerHost() {
        if (Log.isLoggable("AppStoreTest", 2)) {
            if (BuildVariant.isVendorOs()) {
                return EditionUtil.isInternationalBuild() ? "http://203.0.113.10:8347" : "http://203.0.113.10:8346";
            } else {
                return "http://203.0.113.10:8344";
            }
        } else if (BuildVariant.isVendorOs()) {
            return EditionUtil.isInternationalBuild() ? "http://intl.market.example" : "http://market.example";
        } else {
            return "https://global.market.example";
        }
    }

    public static String getSupportedAbis() {
        String abis = "";
        for (String abi : Build.SUPPORTED_ABIS) {
            if (!TextUtils.isEmpty(abis)) {
                abis = abis + ",";
            }
            abis = abis + abi;
        }
        return abis;
    }

    public static String getInstallSuccessUrl() {
        return getServerHost() + "/api/wearapphistory/install_success/0/1/" + Integer.MAX_VALUE + "/?" + buildCommonParams(AppStoreApplication.getInstance());
    }

    public static String getEncodedModel() {
        return Uri.encode(Build.MODEL);
    }

    public static String getServerDomain() {
        if (!BuildVariant.isVendorOs()) {
            return "global.market.example";
        }
        return EditionUtil.isInternationalBuild() ? "intl.market.example" : "market.example";
    }

    private static String getLocaleTag() {
        if ("en".equals(Locale.getDefault().getLanguage())) {
            return "en-us";
        }
        if ("zh".equals(Locale.getDefault().getLanguage()) && Locale.TRADITIONAL_CHINESE.getCountry().equals(Locale.getDefault().getCountry())) {
            return "zh-tw";
        }
        return "zh-cn";
    }

    public static String getChannel() {
        if (TextUtils.isEmpty(cachedChannel)) {
            cachedChannel = SystemPropertyReader.get("ticwear.version.channel", "master");
        }
        return cachedChannel;
    }

    public static String getApkSavePath(Context context, String packageName, int versionCode) {
        File file = new File(context.getFilesDir().getPath(), URLEncoder.encode(packageName) + "_" + versionCode + ".apk");
        LogUtil.log(TAG, "savePath = %s", file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    public static String getDownloadBaseUrl() {
        return getServerHost() + "/api/download";
    }

    public static int getVersionType() {
        if (versionType == 3) {
            versionType = EditionUtil.parseVersionType(SystemPropertyReader.get("ticwear.version.name", ""));
        }
        return versionType;
    }

    public static int getVersionNumber() {
        if (versionNumber == -1) {
            versionNumber = SystemPropertyReader.getInt("ticwear.version.number", -1);
        }
        return versionNumber;
    }

    public static boolean isEnglish() {
        return "en".equals(getLocaleTag());
    }

    public static boolean isIosPhone() {
        AppStoreApplication app = AppStoreApplication.getInstance();
        if (BuildVariant.isVendorOs() && PhoneInfo.isAvailable(app)) {
            return PhoneInfo.getInstance(app).getPhoneType() == 2;
        }
        String osType = DevSettings.getPhoneOsType();
        if ("unknown".equals(osType)) {
            reportPhoneDeviceType(app);
            osType = DevSettings.getPhoneOsType();
        }
        return "ios".equals(osType);
    }

    private static long startOfDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        return calendar.getTimeInMillis();
    }

    public static String getUpdateTimeText(Context context, long timestamp) {
        long offset = startOfDay(System.currentTimeMillis()) - startOfDay(1000 * timestamp);
        if (offset <= 0) {
            return context.getString(R.string.update_time_today);
        }
        if (offset <= TimeUnit.DAYS.toMillis(1)) {
            return context.getString(R.string.update_time_yesterday);
        }
        if (offset > TimeUnit.DAYS.toMillis(1) && offset < TimeUnit.DAYS.toMillis(7)) {
            return String.format(context.getString(R.string.update_time_day_format), new Object[]{Long.valueOf(offset / TimeUnit.DAYS.toMillis(1))});
        } else if (offset >= TimeUnit.DAYS.toMillis(7) && offset < TimeUnit.DAYS.toMillis(14)) {
            return context.getString(R.string.update_time_one_week);
        } else {
            if (offset < TimeUnit.DAYS.toMillis(14) || offset >= TimeUnit.DAYS.toMillis(30)) {
                return context.getString(R.string.update_time_one_month);
            }
            return context.getString(R.string.update_time_two_week);
        }
    }

    public static void resetDialogShowing() {
        dialogShowing = false;
    }

    public static boolean isWatchFaceFilterDisabled() {
        return !DeviceConfig.filterWatchface;
    }

    public static void openAppTip(String appPkg) {
        Intent intent = new Intent(AppStoreApplication.getInstance(), AppTipActivity.class);
        intent.putExtra("extra_app_pkg", appPkg);
        intent.setFlags(268435456);
        AppStoreApplication.getInstance().startActivity(intent);
    }

    public static String getAppstoreFlavor(Context context) {
        if (BuildVariant.isVendorOs()) {
            return EditionUtil.isInternationalDevice(context) ? "twen_wear_appstore" : "twch_wear_appstore";
        } else {
            return "google_aw_wear_appstore";
        }
    }

    public static String getAppTagsUrl(Context context, int categoryId) {
        return getServerHost() + "/api/wearapptags/" + categoryId + "/6/%d/%d/?" + buildCommonParams(context);
    }

    public static String getUserAppUrl(Context context, String uid, String pkg) {
        return getServerHost() + "/api/v2/user/" + uid + "/?apk_package_name=" + pkg + "&timestamp=" + System.currentTimeMillis() + "&" + buildCommonParams(context);
    }

    public static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            LogUtil.log(TAG, "can not resolve the color", e);
            return -1;
        }
    }

    public static String formatDate(long timeSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(1000 * timeSeconds));
    }

    public static void openWifiSettings(Context context, int requestCode) {
        if (BuildVariant.isVendorOs()) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.torsazo.ticwear.settings", "com.torsazo.ticwear.settings.wifi.WifiSettingsActivity"));
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        } else {
            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }
    }

    public static String getAgreementUrl() {
        if (isEnglish()) {
            return "http://docs.example/en/agreement";
        }
        return "http://docs.example/agreement";
    }

    public static String getWsChannel(Context context) {
        if (BuildVariant.isWearOs()) {
            return "ws_awch";
        }
        return EditionUtil.isInternationalDevice(context) ? "ws_twen" : "ws_twch";
    }

    public static boolean isGameCategory(AppEntity app) {
        return app != null && 6 == app.categoryId;
    }

    public static String copyFile(String pathFrom) {
        Random rand = new Random();
        String pathTo = "/storage/emulated/0/apk_" + String.valueOf(rand.nextInt(999999 - 100000) + 100000) + ".apk";
        try {
            FileInputStream is = new FileInputStream(pathFrom);
            FileOutputStream os = new FileOutputStream(pathTo);
            byte[] buff = new byte[1024];
            while (true) {
                int len = is.read(buff);
                if (len <= 0) {
                    is.close();
                    os.close();
                    return pathTo;
                }
                os.write(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return pathTo;
        }
    }

    public static String formatDownloadCount(int downloadCount) {
        Context context = AppStoreApplication.getInstance();
        if (downloadCount < 0) {
            return "0";
        }
        if (downloadCount < 10000) {
            return downloadCount + "";
        }
        if (downloadCount < 1000000) {
            if ("zh".equals(systemLanguage)) {
                return String.format(context.getString(R.string.download_count_2), new Object[]{Float.valueOf(((float) downloadCount) / 10000.0f)});
            }
            return String.format(context.getString(R.string.download_count_2), new Object[]{Integer.valueOf(downloadCount / 1000)});
        } else if (downloadCount < 10000000) {
            if ("zh".equals(systemLanguage)) {
                return String.format(context.getString(R.string.download_count_3), new Object[]{Integer.valueOf(downloadCount / 10000)});
            }
            return String.format(context.getString(R.string.download_count_3), new Object[]{Integer.valueOf(downloadCount / 1000)});
        } else if ("zh".equals(systemLanguage)) {
            return String.format(context.getString(R.string.download_count_4), new Object[]{Float.valueOf(((float) downloadCount) / 1.0E7f)});
        } else {
            return String.format(context.getString(R.string.download_count_4), new Object[]{Float.valueOf(((float) downloadCount) / 1000000.0f)});
        }
    }

    public static void showMobileDownloadTip(final Activity activity, final AppInstallState appInstallState) {
        if (AppManager.getInstance().isStoreAppInstalled()) {
            final AppStoreDialog dialog = new AppStoreDialog(activity);
            dialog.setIcon(R.drawable.ic_info_outline_white_24dp);
            dialog.setMessageText(String.format(activity.getString(R.string.download_mobile_tip_suffix), new Object[]{appInstallState.app.name}));
            dialog.addButton(R.drawable.tic_ic_btn_ok, R.string.open_torsazo_store_btn_text, new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    AppUtil.openCompanionStoreDetail(activity, appInstallState);
                }
            });
            dialog.addButton(R.drawable.tic_ic_btn_cancel, R.string.dialog_cancel, new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            showDialog(activity, dialog);
            return;
        }
        final AppStoreDialog dialog = new AppStoreDialog(activity);
        dialog.setIcon(R.drawable.ic_info_outline_white_24dp);
        dialog.setMessageText(String.format(activity.getString(R.string.download_mobile_tip_suffix), new Object[]{appInstallState.app.name}));
        dialog.addButton(R.drawable.tic_ic_btn_ok, R.string.download_torsazo_store_btn_text, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                AppUtil.openDownloadPage(activity);
            }
        });
        dialog.addButton(R.drawable.tic_ic_btn_cancel, R.string.dialog_cancel, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        showDialog(activity, dialog);
    }

    public static String formatPercent(float number) {
        return new DecimalFormat("0.0").format(number);
    }

    public static String getSignatures(Context context, String packageName) {
        String signatures = "";
        try {
            String[] signArray = SignatureHelper.getInstance(context).getSignatures(packageName);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < signArray.length; i++) {
                if (i != 0) {
                    builder.append(",");
                }
                builder.append(signArray[i]);
            }
            signatures = builder.toString();
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.log(TAG, "Cannot get %s signature", packageName);
        }
        return signatures;
    }

    public static void install(Context context, String path) {
        Intent intent = new Intent();
        intent.addCategory("private.install.manage");
        intent.setAction("android.intent.action.VIEW");
        intent.putExtra("data", path);
        context.startActivity(intent);
    }

    public static String joinAppNames(List<AppInstallState> workTasks) {
        StringBuilder builder = new StringBuilder();
        if (ListUtil.isEmpty(workTasks)) {
            return builder.toString();
        }
        for (int i = 0; i < workTasks.size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append(workTasks.get(i).app.name);
        }
        return builder.toString();
    }

    public static String getDownloadProgressText(Context context, AppInstallState app) {
        String downloadedSize = formatFileSize((long) app.mDownloadedSize);
        long totalSize = (long) app.mTotalFileSize;
        if (totalSize == 0) {
            totalSize = app.app.wearFileSize;
        }
        return downloadedSize + "/" + formatFileSize(totalSize);
    }

    public static void sortByOrder(List<AppEntity> appList) {
        if (!ListUtil.isEmpty(appList)) {
            Collections.sort(appList, new Comparator<AppEntity>() {
                public int compare(AppEntity app1, AppEntity app2) {
                    return app1.order - app2.order;
                }
            });
        }
    }

    public static String encodeUrlParam(String param) {
        if (TextUtils.isEmpty(param)) {
            return "";
        }
        try {
            return URLEncoder.encode(param, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static void startAppDownload(Context context, AppInstallState app, DownloadCallback callback) {
        if (PayManager.isPurchased(app)) {
            startSingleDownload(context, app, callback);
        } else if (isAccountVerified(context)) {
            PayManager.startPurchase(app.app);
        } else {
            showLoginTip(context);
        }
    }

    public static void openCompanionStoreDetail(final Activity activity, AppInstallState app) {
        if (BuildVariant.isVendorOs()) {
            if (Router.getInstance().isConnected()) {
                Router.getInstance().sendMessage("/tic_app_store/open_torsazo_store", app.getPackageName());
                showConfirmation(2, activity.getString(R.string.open_success), activity);
                return;
            }
            showConfirmation(1, activity.getString(R.string.open_fail), activity);
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.setData(Uri.parse("companion://store/detail?id=" + app.getPackageName()));
        RemoteIntentHelper.startRemoteActivity(activity, intent, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                LogUtil.log(AppUtil.TAG, "onReceiveResult " + resultCode + " " + resultData);
                if (resultCode == 0) {
                    new ConfirmationOverlay().setType(2).setMessage(activity.getString(R.string.open_success)).showOn(activity);
                } else {
                    new ConfirmationOverlay().setType(1).setMessage(activity.getString(R.string.open_fail)).showOn(activity);
                }
            }
        });
    }

    public static void openDownloadPage(final Activity activity) {
        if (BuildVariant.isVendorOs()) {
            if (Router.getInstance().isConnected()) {
                Router.getInstance().sendMessage("/tic_app_store/open_url", "http://promo.example/app_download/index.html?from=watch_store");
                showConfirmation(2, activity.getString(R.string.open_success), activity);
                return;
            }
            showConfirmation(1, activity.getString(R.string.open_fail), activity);
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.setData(Uri.parse("http://promo.example/app_download/index.html?from=watch_store"));
        RemoteIntentHelper.startRemoteActivity(activity, intent, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                LogUtil.log(AppUtil.TAG, "onReceiveResult " + resultCode + " " + resultData);
                if (resultCode == 0) {
                    new ConfirmationOverlay().setType(2).setMessage(activity.getString(R.string.open_success)).showOn(activity);
                } else {
                    new ConfirmationOverlay().setType(1).setMessage(activity.getString(R.string.open_fail)).showOn(activity);
                }
            }
        });
    }

    public static void showConfirmation(int type, String message, Activity activity) {
        ConfirmationOverlay overlay = new ConfirmationOverlay().setType(type);
        if (!TextUtils.isEmpty(message)) {
            overlay.setMessage(message);
        }
        overlay.showOn(activity);
    }

    public static String getDownloadingText(Context context, float percent) {
        String progress = new DecimalFormat("0.0").format(100.0f * percent);
        return String.format(context.getString(R.string.downloading_content), new Object[]{progress});
    }

    public static String formatFileSize(long size) {
        if (size >= 1073741824) {
            return String.format(Locale.US, "%.2fGB", new Object[]{Float.valueOf(((float) size) / 1.07374182E9f)});
        } else if (size >= 1048576) {
            float fSize = ((float) size) / 1048576.0f;
            return String.format(Locale.US, fSize > 100.0f ? "%.1fMB" : "%.2fMB", new Object[]{Float.valueOf(fSize)});
        } else if (size > 1024) {
            return String.format(Locale.US, "%.0fKB", new Object[]{Float.valueOf(((float) size) / 1024.0f)});
        } else {
            return String.format(Locale.US, "%dB", new Object[]{Long.valueOf(size)});
        }
    }

    public static void startSingleDownload(Context context, AppInstallState app, DownloadCallback callback) {
        if (2 != app.mAppStatus || checkApkSignature(context, app)) {
            List<AppInstallState> downloads = new ArrayList<>();
            downloads.add(app);
            startDownloadList(context, downloads, callback);
            return;
        }
        ToastUtil.showMessage(R.string.apk_sign_not_match);
    }

    public static void startDownloadList(Context context, List<AppInstallState> installList, DownloadCallback callback) {
        List<AppInstallState> downloads = new ArrayList<>();
        downloads.addAll(installList);
        List<AppInstallState> noMatch = new ArrayList<>();
        Iterator<AppInstallState> iter = downloads.iterator();
        while (iter.hasNext()) {
            AppInstallState app = iter.next();
            if (2 == app.mAppStatus && !checkApkSignature(context, app)) {
                noMatch.add(app);
                iter.remove();
            }
        }
        if (!ListUtil.isEmpty(noMatch)) {
            ToastUtil.showToast(joinAppNames(noMatch) + context.getString(R.string.apk_sign_not_match));
        }
        if (ListUtil.isEmpty(downloads)) {
            return;
        }
        if (isIosPhone()) {
            if (NetworkHelper.isWifiConnected(context)) {
                UpdateManager.getInstance().startDownloads(downloads);
            } else if (NetworkUtil.isMobileDataActive(context)) {
                if (DevSettings.isMobileDataAlwaysAllowed()) {
                    ToastUtil.showMessage(R.string.network_use_watch_4g);
                    UpdateManager.getInstance().startDownloads(downloads);
                } else if (BuildVariant.isVendorOs()) {
                    showMobileDataDialog(context, downloads);
                } else if (callback != null) {
                    callback.onDownload(downloads, false, true);
                }
            } else if (BuildVariant.isVendorOs()) {
                showNoWifiDialog(context, null, downloads, false);
            } else if (callback != null) {
                callback.onDownload(downloads, false, false);
            }
        } else if (NetworkHelper.isConnected(context)) {
            if (!NetworkUtil.isMobileDataActive(context)) {
                UpdateManager.getInstance().startDownloads(downloads);
            } else if (DevSettings.isMobileDataAlwaysAllowed()) {
                ToastUtil.showMessage(R.string.network_use_watch_4g);
                UpdateManager.getInstance().startDownloads(downloads);
            } else if (BuildVariant.isVendorOs()) {
                showMobileDataDialog(context, downloads);
            } else if (callback != null) {
                callback.onDownload(downloads, true, true);
            }
        } else if (BuildVariant.isVendorOs()) {
            ToastUtil.showMessage(R.string.network_connect_tip);
        } else if (callback != null) {
            callback.onDownload(downloads, true, false);
        }
    }

    public static boolean checkApkSignature(Context context, AppInstallState app) {
        if (ListUtil.isEmpty(app.app.wearApkSign)) {
            return true;
        }
        try {
            List<String> localSign = Arrays.asList(SignatureHelper.getInstance(context).getSignatures(app.getPackageName()));
            Collections.sort(localSign);
            Collections.sort(app.app.wearApkSign);
            LogUtil.log(TAG, "pkg: %s, local sign: %s, remote sign: %s", app.getPackageName(), SignatureUtil.join(localSign), SignatureUtil.join(app.app.wearApkSign));
            return localSign.equals(app.app.wearApkSign);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.log(TAG, "checkPkgSign error, pkg: %s : %s ", app.getPackageName(), e.toString());
            return false;
        }
    }

    public static void showNoWifiDialog(Context context, NoWifiListener listener) {
        showNoWifiDialog(context, listener, null, false);
    }

    private static void showDialog(Context context, Dialog dialog) {
        Activity activity = (Activity) context;
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showNoWifiDialog(final Context context, final NoWifiListener listener, final List<AppInstallState> downloads, boolean showUseBluetooth) {
        if (!dialogShowing) {
            dialogShowing = true;
            boolean is4G;
            if (BuildVariant.isWearOs()) {
                is4G = NetworkUtil.isCellularSupported(context);
            } else {
                is4G = NetworkUtil.isSimReady(context) && IntentUtil.isActionAvailable(context, "com.torsazo.ticwear.action.ACTION_SIM_SETTINGS");
            }
            final AppStoreDialog dialog = new AppStoreDialog(context);
            dialog.setCancelable(true);
            dialog.setIcon(R.drawable.ic_wifi_off_24dp);
            dialog.setTitle(is4G ? R.string.no_wifi_4g_title : R.string.no_wifi_title);
            dialog.setMessage(is4G ? R.string.no_wifi_4g_msg : R.string.no_wifi_msg);
            if (is4G) {
                dialog.addButton(R.drawable.ic_signal_cellular_alt_24dp, R.string.connect_4g, new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.setDismissAsCancel(false);
                        if (BuildVariant.isVendorOs()) {
                            AppUtil.openSimSettings(context);
                        } else if (NetworkUtil.hasDownloadedProfile(context) || !IntentUtil.isActionAvailable(context, "com.torsazo.ticwear.lpa.ACTION_START_SETUP")) {
                            AppUtil.openDataRoamingSettings(context);
                        } else {
                            NetworkUtil.startProfileSetup(context);
                        }
                        dialog.dismiss();
                    }
                });
            }
            dialog.addButton(R.drawable.ic_wifi_24dp, R.string.connect_wifi, new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.setDismissAsCancel(false);
                    AppUtil.openWifiSettings(context, 102);
                    dialog.dismiss();
                }
            });
            if (showUseBluetooth) {
                dialog.addButton(R.drawable.ic_bluetooth_24dp, R.string.use_bluetooth, new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.setDismissAsCancel(false);
                        if (listener != null) {
                            listener.onBluetoothSelected();
                        }
                        if (!ListUtil.isEmpty(downloads)) {
                            UpdateManager.getInstance().startDownloads(downloads);
                        }
                        dialog.dismiss();
                    }
                });
            }
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onCancelled();
                    }
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    AppUtil.resetDialogShowing();
                    if (BuildVariant.isVendorOs() && ((AppStoreDialog) dialog).isDismissAsCancel() && listener != null) {
                        listener.onCancelled();
                    }
                }
            });
            showDialog(context, dialog);
        }
    }

    public static void showMobileDataDialog(final Context context, final List<AppInstallState> downloads) {
        final AppStoreDialog dialog = new AppStoreDialog(context);
        dialog.setIcon(R.drawable.ic_info_outline_white_24dp);
        dialog.setMessage(R.string.moile_data_title);
        dialog.addButton(R.drawable.tic_ic_btn_ok, R.string.moile_data_always, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                DevSettings.setMobileDataAlwaysAllowed(true);
                UpdateManager.getInstance().startDownloads(downloads);
            }
        });
        dialog.addButton(R.drawable.tic_ic_btn_ok, R.string.moile_data_once, new View.OnClickListener() {
            public void onClick(View v) {
                UpdateManager.getInstance().startDownloads(downloads);
                dialog.dismiss();
            }
        });
        showDialog(context, dialog);
    }

    public interface NoWifiListener {
        void onCancelled();

        void onBluetoothSelected();
    }

    public interface DownloadCallback {
        void onDownload(List<AppInstallState> apps, boolean bluetoothAvailable, boolean onMobileData);
    }
}
