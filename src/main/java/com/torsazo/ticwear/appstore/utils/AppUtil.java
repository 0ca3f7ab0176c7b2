/*
 * Static helpers for a watch app store client. They build server request URLs that all end in one
 * common query string of device, locale, account and system fields, and they show menu dialogs for
 * login, logout, app restore, network choice and opening the phone store. They also decide how a
 * set of downloads reaches AppDownloadManager: a signature check first, then the network state.
 * Nearly every path first branches on WearStateUtils.isWearConnected(), which picks the host,
 * channel, flavor and account rules. The dialog helpers cast their Context to Activity, and the
 * no-Wi-Fi dialog shares the static dialogShowing flag so that only one instance is open at a
 * time.
 */
package com.torsazo.ticwear.appstore.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemProperties;
import android.support.wearable.phone.PhoneDeviceType;
import android.support.wearable.view.ConfirmationOverlay;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.AppTipActivity;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.WearMessenger;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.notification.AppNotifications;
import com.torsazo.ticwear.appstore.pay.PaymentUtil;
import com.torsazo.ticwear.appstore.ui.applist.DownloadingFragment;
import com.torsazo.ticwear.appstore.ui.applist.NotInstalledAppsFragment;
import com.torsazo.ticwear.appstore.view.MenuDialog;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.android.common.utils.AppVersionUtils;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.wear.info.AccountInfo;
import com.torsazo.wear.login.LoginHelper;

import com.google.android.wearable.intent.RemoteIntent;

import shared.wear.common.base.utils.SignatureHelper;
import shared.wear.platform.core.assistant.VpaHelper;
import shared.wear.platform.utils.EditionUtil;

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
    /**
     * Captured once when the class loads, so formatDownloadCount keeps the language from startup
     * even if the locale changes later, unlike getLocaleTag, which reads the locale on every call.
     */
    private static final String systemLanguage = Locale.getDefault().getLanguage().toLowerCase();
    /**
     * Filled lazily by getChannel. An empty value makes the next call read the system property
     * again.
     */
    private static String cachedChannel;
    // 3 marks the version type as not read yet
    private static int versionType = 3;
    // -1 marks the version number as not read yet
    private static int versionNumber = -1;
    /**
     * Guards showNoWifiDialog so a second call does nothing while one is open. The dialog's
     * dismiss listener clears it through resetDialogShowing.
     */
    private static boolean dialogShowing = false;

    /**
     * The path is the download base, then the app id, then a fixed "/1/" segment, then the common
     * query string, for example <host>/api/download/42/1/?wear_appstore=....
     */
    public static String getDownloadUrl(Context context, AppInfo2 appInfo) {
        return getDownloadBaseUrl() + "/" + appInfo.id + "/1/?" + buildCommonParams(context);
    }

    public static String getPreloadedUrl(Context context) {
        return getServerHost() + "/api/preloaded/?" + buildCommonParams(context);
    }

    public static String getCheckAppVersionUrl(Context context) {
        // Adds this app's own package name after the common parameters, so the server checks the
        // store's own version rather than the installed apps'.
        return getServerHost() + "/api/check_app_version/?" + buildCommonParams(context) + "&apk_package_name=" + context.getPackageName();
    }

    public static String getCheckAppsVersionUrl(Context context) {
        return getServerHost() + "/api/check_apps_version/?" + buildCommonParams(context);
    }

    public static String getDeviceId(Context context) {
        return DeviceIdHelper.getDeviceId(context);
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

    /**
     * Every server URL in this class ends with this query string. The fixed fields come first,
     * then wwid and uid only when they are non-empty, then the system fields, which depend on
     * whether the wear platform is connected, and last the build id, display string and filter
     * flag. Only the values passed through encodeUrlParam are URL-encoded. The others are
     * concatenated as they are.
     */
    public static String buildCommonParams(Context context) {
        String url = "wear_appstore=" + getAppstoreFlavor(context) + "&device_id=" + getDeviceId(context) +
                "&is_ios=" + isIosPhone() + "&language=" + getLocaleTag() +
                "&cpu=" + AppConfig.supportedAbis + "&watch_model=" + AppConfig.deviceModel +
                "&serial_number=" + Build.SERIAL + "&wear_appstore_version=" + 1 +
                "&platform=" + getServerDomain() + "&android_api_level=" + Build.VERSION.SDK_INT +
                "&appkey=" + getWsChannel(context) + "&version=" + AppVersionUtils.getVersionName() +
                "&device_type=" + 1 + "&filter_watchface=" + (AppConfig.hasWatchFaceMarket ? "1" : "0") +
                "&watch_device=" + encodeUrlParam(Build.DEVICE) +
                "&fingerprint=" + encodeUrlParam(Build.FINGERPRINT) + "&watch_brand=" + encodeUrlParam(Build.BRAND);
        // getWwid and getUid return "" when accounts are unsupported, so in that case the wwid and
        // uid parameters are left out entirely rather than sent empty.
        String wwid = getWwid(context);
        if (!TextUtils.isEmpty(wwid)) {
            url = url + "&wwid=" + wwid;
        }
        String uid = getUid(context);
        if (!TextUtils.isEmpty(uid)) {
            url = url + "&uid=" + uid;
        }
        // When connected, the system version fields come from cached system properties and
        // wear_exist_account is always 1. Otherwise only the account availability is reported, as
        // 1 or 0.
        if (WearStateUtils.isWearConnected()) {
            url = url + "&system_version_type=" + getVersionType() + "&system_version_number=" + getVersionNumber();
            url = url + "&system_channel=" + getChannel() + "&wear_exist_account=1";
        } else {
            url = url + "&wear_exist_account=" + (AccountInfo.getInstance(context).isAvailable() ? 1 : 0);
        }
        url = url + "&system_build_id=" + encodeUrlParam(Build.ID);
        url = url + "&system_build_number=" + encodeUrlParam(Build.DISPLAY);
        // Sends 1 when the paired phone type cannot be determined, and 0 for any known type.
        url = url + "&filter_tic_apps=" + (PhoneDeviceType.getPhoneDeviceType(context) == PhoneDeviceType.DEVICE_TYPE_ERROR_UNKNOWN ? 1 : 0);
        return url;
    }

    public static boolean canSetWatchFace(Context context) {
        // Connected devices may always set a watch face. Otherwise the privileged permission must
        // be granted. The two WearStateUtils checks are separate calls and are not assumed to be
        // complements.
        return WearStateUtils.isWearConnected() || (WearStateUtils.isNotWearConnected() && PermissionChecker.isPermissionGranted(context, "com.google.android.permission.SET_WATCH_FACE_PRIVILEGED"));
    }

    public static String getAccountEmail(Context context) {
        if (isAccountSupported(context)) {
            return AccountInfo.getInstance(context).getAccount();
        }
        return "";
    }

    public static String getUid(Context context) {
        if (isAccountSupported(context)) {
            return AccountInfo.getInstance(context).getUid();
        }
        return "";
    }

    public static String getWwid(Context context) {
        if (isAccountSupported(context)) {
            return AccountInfo.getInstance(context).getWwid();
        }
        return "";
    }

    /**
     * With an Activity the settings screen is started for a result under request code 103, so it
     * returns to that Activity's onActivityResult. Any other context just starts it.
     */
    public static void openDataRoamingSettings(Context context) {
        Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 103);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same request code 103 as the data roaming screen, so a caller's onActivityResult
     * cannot tell the two apart by code.
     */
    public static void openSimSettings(Context context) {
        Intent intent = new Intent("com.torsazo.ticwear.action.ACTION_SIM_SETTINGS");
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 103);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Accounts always count as supported when connected. Otherwise AccountInfo availability
     * decides. The account getters and isAccountVerified all route through this check.
     */
    public static boolean isAccountSupported(Context context) {
        if (WearStateUtils.isNotWearConnected()) {
            return AccountInfo.getInstance(context).isAvailable();
        }
        return true;
    }

    public static boolean isAccountVerified(Context context) {
        if (isAccountSupported(context)) {
            return AccountInfo.getInstance(context).isLoggedIn();
        }
        return false;
    }

    public static String getAccountSessionId(Context context) {
        if (isAccountVerified(context)) {
            return AccountInfo.getInstance(context).getSessionId();
        }
        return "";
    }

    /**
     * Only the unconnected path may start the login flow, and only when LoginHelper allows it.
     * Every other case just shows a toast.
     */
    public static void showLoginTip(Context context) {
        if (WearStateUtils.isWearConnected()) {
            ToastUtils.showShortToast(R.string.account_login_tip);
        } else if (LoginHelper.canStartLogin(context)) {
            LoginHelper.startLogin(context, false);
        } else {
            ToastUtils.showShortToast(R.string.account_login_tip);
        }
    }

    /**
     * Offers Wi-Fi settings (request code 105), continue on mobile data, which unpauses the
     * download manager and starts the next task, or cancel, which clears all tasks. The context
     * must be an Activity because showDialog casts it.
     */
    public static Dialog showAlert4g(final Context context) {
        final MenuDialog dialog = new MenuDialog(context);
        dialog.setIconResource(R.drawable.ic_appstore);
        dialog.setMessageResource(R.string.alert_4g_msg);
        dialog.addMenuItem(R.drawable.ic_wifi_24dp, R.string.alert_4g_connect_wifi, new View.OnClickListener() {
            public void onClick(View v) {
                AppUtil.openWifiSettings(context, 105);
                dialog.dismiss();
            }
        });
        dialog.addMenuItem(R.drawable.ic_signal_cellular_alt_24dp, R.string.alert_4g_continue_download, new View.OnClickListener() {
            public void onClick(View v) {
                AppDownloadManager.getInstance().setPaused(false);
                AppDownloadManager.getInstance().startNextTask();
                dialog.dismiss();
            }
        });
        dialog.addMenuItem(R.drawable.tic_ic_btn_cancel, R.string.alert_4g_cancel, new View.OnClickListener() {
            public void onClick(View v) {
                AppDownloadManager.getInstance().clearAll();
                dialog.dismiss();
            }
        });
        showDialog(context, dialog);
        return dialog;
    }

    /**
     * Does nothing unless the preference says the user still needs a restore reminder. The context
     * must be a MainActivity, because both menu items cast it to switch fragments.
     */
    public static void showRestoreAppsDialog(final Context context) {
        if (SettingsPrefs.isNeedRemindUserRestoreApps()) {
            final MenuDialog dialog = new MenuDialog(context, R.style.RestoreAppDialogStyle);
            dialog.setIconResource(R.drawable.ic_appstore);
            dialog.setTitle(R.string.restore_apps_title);
            dialog.setMessageResource(R.string.restore_apps_content);
            dialog.addMenuItem(R.drawable.tic_ic_btn_ok, R.string.restore_apps_install, new View.OnClickListener() {
                public void onClick(View v) {
                    // Queues the apps the restore manager reports, then always opens the
                    // downloading list, even when nothing was queued.
                    List<AppItem> enableApps = AppRestoreMgr.getInstance().getInstalledApps();
                    if (!CollectionUtil.isEmpty(enableApps)) {
                        AppDownloadManager.getInstance().addTasks(enableApps);
                    }
                    ((MainActivity) context).showFragment(DownloadingFragment.newInstance());
                    dialog.dismiss();
                }
            });
            dialog.addMenuItem(R.drawable.tic_ic_btn_ok, R.string.restore_apps_show_more, new View.OnClickListener() {
                public void onClick(View v) {
                    ((MainActivity) context).showFragment(NotInstalledAppsFragment.newInstance());
                    dialog.dismiss();
                }
            });
            // When the Activity is finishing or destroyed, a notification stands in for the
            // dialog. The early return also skips stopRestore, so the restore is stopped only
            // after the dialog is actually shown.
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                AppNotifications.notifyRestoreApps(AppStoreApplication.getInstance());
                return;
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
            AppRestoreMgr.getInstance().stopRestore();
        }
    }

    public static void showLogoutDialog(final Context context) {
        final MenuDialog dialog = new MenuDialog(context);
        dialog.setIconResource(R.drawable.ic_tic);
        dialog.setMessageResource(R.string.account_logout_desc);
        dialog.addMenuItem(R.drawable.tic_ic_btn_ok, R.string.dialog_confirm, new View.OnClickListener() {
            public void onClick(View v) {
                // While the voice assistant is active, the confirm button hands off to a second
                // confirmation dialog instead of logging out immediately.
                if (VpaHelper.isVpaActive()) {
                    AppUtil.showLogoutVpaDialog(context);
                    dialog.dismiss();
                    return;
                }
                AccountInfo.getInstance(context).logout();
                dialog.dismiss();
                // The overlay needs an Activity, so this path also requires the dialog's context
                // to be one.
                new ConfirmationOverlay().setType(0).setDuration(1500).setMessage(context.getString(R.string.account_logout_success)).showOn((Activity) context);
            }
        });
        dialog.addMenuItem(R.drawable.tic_ic_btn_cancel, R.string.dialog_cancel, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        showDialog(context, dialog);
    }

    /**
     * Only a confirm item is added, so leaving without logging out depends on the dialog being
     * dismissed some other way.
     */
    public static void showLogoutVpaDialog(final Context context) {
        final MenuDialog dialog = new MenuDialog(context);
        dialog.setTitle(R.string.account_logout_vpa_title);
        dialog.setMessageResource(R.string.account_logout_vpa_desc);
        dialog.addMenuItem(R.drawable.tic_ic_btn_ok, R.string.dialog_confirm, new View.OnClickListener() {
            public void onClick(View v) {
                AccountInfo.getInstance(context).logout();
                dialog.dismiss();
                new ConfirmationOverlay().setType(0).setDuration(1500).setMessage(context.getString(R.string.account_logout_success)).showOn((Activity) context);
            }
        });
        showDialog(context, dialog);
    }

    /**
     * Maps the live phone type to the stored string read by isIosPhone. Any type other than iOS or
     * Android, including an error, is stored as "unknown".
     */
    public static void savePairedPlatform(Context context) {
        int deviceType = PhoneDeviceType.getPhoneDeviceType(context);
        if (PhoneDeviceType.DEVICE_TYPE_IOS == deviceType) {
            SettingsPrefs.setPairedPlatform("ios");
        } else if (PhoneDeviceType.DEVICE_TYPE_ANDROID == deviceType) {
            SettingsPrefs.setPairedPlatform("android");
        } else {
            SettingsPrefs.setPairedPlatform("unknown");
        }
    }

    public static String getApkPathForApp(Context context, AppInfo2 appInfo) {
        return getApkSavePath(context, appInfo.apkPackageName, appInfo.wearVersionCode);
    }

    /**
     * A JVM system property "appstore.server" overrides everything. Otherwise, when the
     * AppStoreTest log tag is enabled at VERBOSE, test hosts are used, and the production host is
     * chosen. In both cases the choice rests on connection state and, when connected, on whether
     * this is an international build.
     */
    public static String getServerHost() {
        String server = System.getProperty("appstore.server");
        if (server != null) {
            return server;
        }
        if (Log.isLoggable("AppStoreTest", Log.VERBOSE)) {
            if (WearStateUtils.isWearConnected()) {
                return EditionUtil.isInternationalBuild() ? "http://203.0.113.10:8347" : "http://203.0.113.10:8346";
            } else {
                return "http://203.0.113.10:8344";
            }
        } else if (WearStateUtils.isWearConnected()) {
            return EditionUtil.isInternationalBuild() ? "https://intl.market.example" : "https://market.example";
        } else {
            return "https://global.market.example";
        }
    }

    /**
     * Joins the ABIs with commas in the platform's preference order, for example ["arm64-v8a",
     * "armeabi-v7a"] gives "arm64-v8a,armeabi-v7a". An empty array gives "".
     */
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
        // Uses the application context for the common parameters, so it can be called without an
        // Activity.
        return getServerHost() + "/api/wearapphistory/install_success/0/1/" + Integer.MAX_VALUE + "/?" + buildCommonParams(AppStoreApplication.getInstance());
    }

    public static String getDeviceModel() {
        return Uri.encode(Build.MODEL);
    }

    /**
     * Returns the bare domain for the platform parameter. It follows the same connected and
     * international branching as the production branch of getServerHost, and it ignores the
     * override and test switches.
     */
    public static String getServerDomain() {
        if (!WearStateUtils.isWearConnected()) {
            return "global.market.example";
        }
        return EditionUtil.isInternationalBuild() ? "intl.market.example" : "market.example";
    }

    /**
     * Only three tags are possible. English gives "en-us", Chinese with Taiwan's country code
     * gives "zh-tw", and every other locale, French for example, falls back to "zh-cn".
     */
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
            // The property defaults to "master", so after the first read the cache normally stays
            // filled.
            cachedChannel = SystemProperties.get("ticwear.version.channel", "master");
        }
        return cachedChannel;
    }

    /**
     * The file is named after the URL-encoded package and the version code inside the app's
     * private files directory, for example package com.example.app and version 12 give
     * <filesDir>/com.example.app_12.apk. Each version of a package therefore gets its own file.
     */
    public static String getApkSavePath(Context context, String packageName, int versionCode) {
        File file = new File(context.getFilesDir().getPath(), URLEncoder.encode(packageName) + "_" + versionCode + ".apk");
        Logger.log(TAG, "savePath = %s", file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    public static String getDownloadBaseUrl() {
        return getServerHost() + "/api/download";
    }

    public static int getVersionType() {
        // If parseVersionType itself returns 3, the sentinel stays in place and the property is
        // parsed again on every call.
        if (versionType == 3) {
            versionType = EditionUtil.parseVersionType(SystemProperties.get("ticwear.version.name", ""));
        }
        return versionType;
    }

    public static int getVersionNumber() {
        // Same sentinel pattern: a missing property returns -1, so it is read again next time.
        if (versionNumber == -1) {
            versionNumber = SystemProperties.getInt("ticwear.version.number", -1);
        }
        return versionNumber;
    }

    public static boolean isEnglish() {
        return "en-us".equals(getLocaleTag());
    }

    /**
     * When connected and the live phone type is known, the live type is used. Otherwise the stored
     * platform is used, and a stored "unknown" triggers one fresh detection, which may again store
     * "unknown" and so return false.
     */
    public static boolean isIosPhone() {
        AppStoreApplication app = AppStoreApplication.getInstance();
        if (WearStateUtils.isWearConnected() && PhoneDeviceType.getPhoneDeviceType(app) != PhoneDeviceType.DEVICE_TYPE_ERROR_UNKNOWN) {
            return PhoneDeviceType.getPhoneDeviceType(app) == PhoneDeviceType.DEVICE_TYPE_IOS;
        }
        String osType = SettingsPrefs.getPairedPlatform();
        if ("unknown".equals(osType)) {
            savePairedPlatform(app);
            osType = SettingsPrefs.getPairedPlatform();
        }
        return "ios".equals(osType);
    }

    /**
     * Truncates a millisecond timestamp to local midnight, using the default time zone, so that
     * two times can be compared by calendar day.
     */
    private static long startOfDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The timestamp is in seconds. Days are counted between local midnights, so at 08:00 today an
     * update from 23:00 yesterday counts as yesterday. Example offsets: 0 or negative gives today,
     * 1 day gives yesterday, 3 days gives the day format with 3, 10 days gives one week, 20 days
     * gives two weeks, and 30 days or more gives one month.
     */
    public static String formatUpdateTime(Context context, long timestamp) {
        long offset = startOfDay(System.currentTimeMillis()) - startOfDay(1000 * timestamp);
        if (offset <= 0) {
            return context.getString(R.string.update_time_today);
        }
        if (offset <= TimeUnit.DAYS.toMillis(1)) {
            return context.getString(R.string.update_time_yesterday);
        }
        if (offset > TimeUnit.DAYS.toMillis(1) && offset < TimeUnit.DAYS.toMillis(7)) {
            // The division is exact for whole days, so 3 days of milliseconds formats as 3.
            return String.format(context.getString(R.string.update_time_day_format), offset / TimeUnit.DAYS.toMillis(1));
        } else if (offset >= TimeUnit.DAYS.toMillis(7) && offset < TimeUnit.DAYS.toMillis(14)) {
            return context.getString(R.string.update_time_one_week);
        } else {
            if (offset < TimeUnit.DAYS.toMillis(14) || offset >= TimeUnit.DAYS.toMillis(30)) {
                return context.getString(R.string.update_time_one_month);
            }
            return context.getString(R.string.update_time_two_week);
        }
    }

    /**
     * Called from the no-Wi-Fi dialog's dismiss listener so that a later showNoWifiDialog call can
     * open a new dialog.
     */
    public static void resetDialogShowing() {
        dialogShowing = false;
    }

    /**
     * A release build is one whose application info lacks FLAG_DEBUGGABLE.
     */
    public static boolean isReleaseBuild() {
        return (AppStoreApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public static boolean isWatchFaceFilterDisabled() {
        return !AppConfig.hasWatchFaceMarket;
    }

    public static void startAppTipActivity(String appPkg) {
        Intent intent = new Intent(AppStoreApplication.getInstance(), AppTipActivity.class);
        intent.putExtra("extra_app_pkg", appPkg);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppStoreApplication.getInstance().startActivity(intent);
    }

    /**
     * The flavor is sent as wear_appstore in every request. It depends on connection state and,
     * when connected, on whether the device is international.
     */
    public static String getAppstoreFlavor(Context context) {
        if (WearStateUtils.isWearConnected()) {
            return EditionUtil.isInternationalDevice(context) ? "twen_wear_appstore" : "twch_wear_appstore";
        } else {
            return "google_aw_wear_appstore";
        }
    }

    public static String getAppTagsUrl(Context context, int categoryId) {
        // The returned string still contains two literal %d placeholders after the category id and
        // the fixed 6 segment.
        return getServerHost() + "/api/wearapptags/" + categoryId + "/6/%d/%d/?" + buildCommonParams(context);
    }

    public static String getUserAppUrl(Context context, String uid, String pkg) {
        // The current time in milliseconds is appended as a timestamp parameter, so every call
        // produces a distinct URL.
        return getServerHost() + "/api/v2/user/" + uid + "/?apk_package_name=" + pkg + "&timestamp=" + System.currentTimeMillis() + "&" + buildCommonParams(context);
    }

    /**
     * On any parse failure this returns -1, which as an ARGB int is 0xFFFFFFFF, opaque white. An
     * unreadable color string therefore comes back as white.
     */
    public static int parseColorSafe(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            Logger.log(TAG, "can not resolve the color", e);
            return -1;
        }
    }

    /**
     * Takes seconds, not milliseconds, and formats in the default time zone, for example 0 becomes
     * 1970-01-01 in UTC.
     */
    public static String formatDate(long timeSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(1000 * timeSeconds));
    }

    /**
     * When connected, an explicit settings component is targeted. Otherwise the standard Wi-Fi
     * settings action is used. Both routes start for a result under the caller's request code when
     * given an Activity.
     */
    public static void openWifiSettings(Context context, int requestCode) {
        if (WearStateUtils.isWearConnected()) {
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

    /**
     * The value is sent as appkey. Unconnected devices always get the same channel, and connected
     * ones split by international device.
     */
    public static String getWsChannel(Context context) {
        if (WearStateUtils.isNotWearConnected()) {
            return "ws_awch";
        }
        return EditionUtil.isInternationalDevice(context) ? "ws_twen" : "ws_twch";
    }

    /**
     * True only for a non-null app whose category id is 6.
     */
    public static boolean isWatchfaceCategory(AppInfo2 app) {
        return app != null && 6 == app.categoryId;
    }

    public static String copyFile(String pathFrom) {
        Random rand = new Random();
        // The suffix is a random number from 100000 to 999998, because nextInt(899999) yields 0 to
        // 899998.
        String pathTo = "/storage/emulated/0/apk_" + String.valueOf(rand.nextInt(999999 - 100000) + 100000) + ".apk";
        // Try-with-resources closes both streams on every path, including the early return inside
        // the loop.
        try (FileInputStream is = new FileInputStream(pathFrom);
             FileOutputStream os = new FileOutputStream(pathTo)) {
            byte[] buff = new byte[1024];
            while (true) {
                int len = is.read(buff);
                // read returns -1 at end of file. Stopping on 0 as well means the copy ends there
                // too.
                if (len <= 0) {
                    return pathTo;
                }
                os.write(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure returns null instead of a path, so callers must check for it.
            return null;
        }
    }

    /**
     * Negative counts show as "0" and counts below 10000 show as plain digits. Above that, Chinese
     * divides by 10000 or 10^7 and English by 1000 or 10^6. For example, 25000 passes 2.5f to
     * download_count_2 for Chinese and the int 25 for English. The language is the one captured at
     * class load.
     */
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
                return String.format(context.getString(R.string.download_count_2), downloadCount / 10000.0f);
            }
            return String.format(context.getString(R.string.download_count_2), downloadCount / 1000);
        } else if (downloadCount < 10000000) {
            if ("zh".equals(systemLanguage)) {
                return String.format(context.getString(R.string.download_count_3), downloadCount / 10000);
            }
            return String.format(context.getString(R.string.download_count_3), downloadCount / 1000);
        } else if ("zh".equals(systemLanguage)) {
            return String.format(context.getString(R.string.download_count_4), downloadCount / 1.0E7f);
        } else {
            return String.format(context.getString(R.string.download_count_4), downloadCount / 1000000.0f);
        }
    }

    /**
     * Both branches show the same message with the app name. If the companion store app is
     * installed, the button opens the app's detail page there. Otherwise it opens the store's
     * download page.
     */
    public static void showOpenOrDownloadDialog(final Activity activity, final AppItem appItem) {
        if (AppStateManager.getInstance().isStoreAppInstalled()) {
            final MenuDialog dialog = new MenuDialog(activity);
            dialog.setIconResource(R.drawable.ic_info_outline_white_24dp);
            dialog.setMessage(String.format(activity.getString(R.string.download_mobile_tip_suffix), appItem.app.name));
            dialog.addMenuItem(R.drawable.tic_ic_btn_ok, R.string.open_torsazo_store_btn_text, new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    AppUtil.openCompanionStoreDetail(activity, appItem);
                }
            });
            dialog.addMenuItem(R.drawable.tic_ic_btn_cancel, R.string.dialog_cancel, new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            showDialog(activity, dialog);
            return;
        }
        final MenuDialog dialog = new MenuDialog(activity);
        dialog.setIconResource(R.drawable.ic_info_outline_white_24dp);
        dialog.setMessage(String.format(activity.getString(R.string.download_mobile_tip_suffix), appItem.app.name));
        dialog.addMenuItem(R.drawable.tic_ic_btn_ok, R.string.download_torsazo_store_btn_text, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                AppUtil.openDownloadPage(activity);
            }
        });
        dialog.addMenuItem(R.drawable.tic_ic_btn_cancel, R.string.dialog_cancel, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        showDialog(activity, dialog);
    }

    /**
     * Always one decimal place, so 3 becomes "3.0" and 2.46 becomes "2.5" under DecimalFormat's
     * default half-even rounding.
     */
    public static String formatOneDecimal(float number) {
        return new DecimalFormat("0.0").format(number);
    }

    /**
     * Joins the installed package's signatures with commas. If the package is not found, it logs
     * and returns "".
     */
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
            Logger.log(TAG, "Cannot get %s signature", packageName);
        }
        return signatures;
    }

    /**
     * The APK path travels as a string extra named "data", not as the intent's data URI. Which
     * activity handles the custom category is decided by the system.
     */
    public static void install(Context context, String path) {
        Intent intent = new Intent();
        intent.addCategory("private.install.manage");
        intent.setAction("android.intent.action.VIEW");
        intent.putExtra("data", path);
        context.startActivity(intent);
    }

    /**
     * Joins the names with commas and no spaces, for example "Maps,Notes". The result is glued
     * directly onto a resource string in startDownloadList. Null or empty input gives "".
     */
    public static String joinAppNames(List<AppItem> workTasks) {
        StringBuilder builder = new StringBuilder();
        if (CollectionUtil.isEmpty(workTasks)) {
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

    /**
     * Before the server reports a total size, mTotalFileSize is 0, so the catalog's wear file size
     * stands in. For example, 1048576 bytes downloaded with a 5242880 catalog size gives
     * "1.00MB/5.00MB".
     */
    public static String formatDownloadProgress(Context context, AppItem app) {
        String downloadedSize = formatFileSize(app.mDownloadedSize);
        long totalSize = app.mTotalFileSize;
        if (totalSize == 0) {
            totalSize = app.app.wearFileSize;
        }
        return downloadedSize + "/" + formatFileSize(totalSize);
    }

    public static void sortByOrder(List<AppInfo2> appList) {
        if (!CollectionUtil.isEmpty(appList)) {
            // Sorts the list in place, ascending by order. Collections.sort is stable, so apps
            // with equal order keep their relative positions.
            Collections.sort(appList, new Comparator<AppInfo2>() {
                public int compare(AppInfo2 app1, AppInfo2 app2) {
                    return app1.order - app2.order;
                }
            });
        }
    }

    /**
     * Null or empty input gives "". Otherwise UTF-8 form encoding is applied, so "Pixel Watch"
     * becomes "Pixel+Watch".
     */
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

    /**
     * Downloads start only for apps PaymentUtil treats as paid. Otherwise a verified account is
     * sent to payment, and an unverified one gets the login tip.
     */
    public static void checkAndDownload(Context context, AppItem app, DownloadCallback callback) {
        if (PaymentUtil.isAppPaid(app)) {
            startSingleDownload(context, app, callback);
        } else if (isAccountVerified(context)) {
            PaymentUtil.launchPayment(app.app);
        } else {
            showLoginTip(context);
        }
    }

    /**
     * When connected, a message asks the phone to open the store page, and success is shown as
     * soon as the send is issued, without waiting for a reply. When unconnected, a RemoteIntent
     * opens a browsable link on the phone, and the confirmation follows the result code, where 0
     * counts as success.
     */
    public static void openCompanionStoreDetail(final Activity activity, AppItem app) {
        if (WearStateUtils.isWearConnected()) {
            if (WearMessenger.getInstance().isConnected()) {
                WearMessenger.getInstance().sendText("/tic_app_store/open_torsazo_store", app.getPackageName());
                showConfirmation(2, activity.getString(R.string.open_success), activity);
                return;
            }
            showConfirmation(1, activity.getString(R.string.open_fail), activity);
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.setData(Uri.parse("companion://store/detail?id=" + app.getPackageName()));
        // The receiver's handler uses the main looper, so the overlay is shown on the UI thread
        // however the result arrives.
        RemoteIntent.startRemoteActivity(activity, intent, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                Logger.log(AppUtil.TAG, "onReceiveResult " + resultCode + " " + resultData);
                if (resultCode == 0) {
                    new ConfirmationOverlay().setType(2).setMessage(activity.getString(R.string.open_success)).showOn(activity);
                } else {
                    new ConfirmationOverlay().setType(1).setMessage(activity.getString(R.string.open_fail)).showOn(activity);
                }
            }
        });
    }

    /**
     * Same two routes as openCompanionStoreDetail, but the target is the fixed download page
     * instead of an app's detail link.
     */
    public static void openDownloadPage(final Activity activity) {
        if (WearStateUtils.isWearConnected()) {
            if (WearMessenger.getInstance().isConnected()) {
                WearMessenger.getInstance().sendText("/tic_app_store/open_url", "http://promo.example/app_download/index.html?from=watch_store");
                showConfirmation(2, activity.getString(R.string.open_success), activity);
                return;
            }
            showConfirmation(1, activity.getString(R.string.open_fail), activity);
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.setData(Uri.parse("http://promo.example/app_download/index.html?from=watch_store"));
        RemoteIntent.startRemoteActivity(activity, intent, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                Logger.log(AppUtil.TAG, "onReceiveResult " + resultCode + " " + resultData);
                if (resultCode == 0) {
                    new ConfirmationOverlay().setType(2).setMessage(activity.getString(R.string.open_success)).showOn(activity);
                } else {
                    new ConfirmationOverlay().setType(1).setMessage(activity.getString(R.string.open_fail)).showOn(activity);
                }
            }
        });
    }

    /**
     * Type selects the overlay animation: callers here pass 2 on success and 1 on failure. An
     * empty message leaves the overlay with no text.
     */
    public static void showConfirmation(int type, String message, Activity activity) {
        ConfirmationOverlay overlay = new ConfirmationOverlay().setType(type);
        if (!TextUtils.isEmpty(message)) {
            overlay.setMessage(message);
        }
        overlay.showOn(activity);
    }

    public static String formatDownloadingProgress(Context context, float percent) {
        // The fraction is scaled to a percentage with one decimal, so 0.456 becomes "45.6".
        String progress = new DecimalFormat("0.0").format(100.0f * percent);
        return String.format(context.getString(R.string.downloading_content), progress);
    }

    /**
     * Uses binary units with Locale.US so the decimal point is always '.'. Examples: 1024 gives
     * "1024B" because the KB test is strictly greater than 1024, 1536 gives "2KB", 5 MB gives
     * "5.00MB", and 150 MB gives "150.0MB", since above 100 MB only one decimal is kept.
     */
    public static String formatFileSize(long size) {
        if (size >= 1073741824) {
            return String.format(Locale.US, "%.2fGB", size / 1.07374182E9f);
        } else if (size >= 1048576) {
            float fSize = size / 1048576.0f;
            return String.format(Locale.US, fSize > 100.0f ? "%.1fMB" : "%.2fMB", fSize);
        } else if (size > 1024) {
            return String.format(Locale.US, "%.0fKB", size / 1024.0f);
        } else {
            return String.format(Locale.US, "%dB", size);
        }
    }

    public static void startSingleDownload(Context context, AppItem app, DownloadCallback callback) {
        // Only updates need a matching signature. New installs pass straight through.
        // startDownloadList repeats the check, but an update that passed here passes there too. A
        // mismatch here gives a short toast without the app's name.
        if (AppItem.APP_STATUS_UPDATE != app.mAppStatus || checkApkSignature(context, app)) {
            List<AppItem> downloads = new ArrayList<>();
            downloads.add(app);
            startDownloadList(context, downloads, callback);
            return;
        }
        ToastUtils.showShortToast(R.string.apk_sign_not_match);
    }

    /**
     * Works on a copy, so removing mismatched updates never changes the caller's list. Mismatches
     * are reported in one toast, and an empty result stops here.
     */
    public static void startDownloadList(Context context, List<AppItem> installList, DownloadCallback callback) {
        List<AppItem> downloads = new ArrayList<>();
        downloads.addAll(installList);
        List<AppItem> noMatch = new ArrayList<>();
        Iterator<AppItem> iter = downloads.iterator();
        while (iter.hasNext()) {
            AppItem app = iter.next();
            if (AppItem.APP_STATUS_UPDATE == app.mAppStatus && !checkApkSignature(context, app)) {
                noMatch.add(app);
                iter.remove();
            }
        }
        if (!CollectionUtil.isEmpty(noMatch)) {
            ToastUtils.showToast(joinAppNames(noMatch) + context.getString(R.string.apk_sign_not_match));
        }
        if (CollectionUtil.isEmpty(downloads)) {
            return;
        }
        // For an iOS-paired phone, only the watch's own Wi-Fi or mobile data count. Otherwise any
        // available network will do, and the mobile-data path applies only when the watch is on
        // mobile. In each case, once the mobile data preference has been accepted, tasks are
        // queued with a 4G toast. When connected, a dialog or toast handles the rest. When
        // unconnected, the decision passes to the callback, which may be null.
        if (isIosPhone()) {
            if (ConnectionUtil.isWatchWifi(context)) {
                AppDownloadManager.getInstance().addTasks(downloads);
            } else if (ConnectionUtil.isWatchMobile(context)) {
                if (SettingsPrefs.isIgnoreMobileData()) {
                    ToastUtils.showShortToast(R.string.network_use_watch_4g);
                    AppDownloadManager.getInstance().addTasks(downloads);
                } else if (WearStateUtils.isWearConnected()) {
                    showMobileDataDialog(context, downloads);
                } else if (callback != null) {
                    // The iOS branch always passes bluetoothAvailable false, and the other branch
                    // passes true. onMobileData tells whether the watch is on mobile data or has
                    // no usable network.
                    callback.onDownload(downloads, false, true);
                }
            } else if (WearStateUtils.isWearConnected()) {
                showNoWifiDialog(context, null, downloads, false);
            } else if (callback != null) {
                callback.onDownload(downloads, false, false);
            }
        } else if (NetworkUtils.isNetworkAvailable(context)) {
            if (!ConnectionUtil.isWatchMobile(context)) {
                AppDownloadManager.getInstance().addTasks(downloads);
            } else if (SettingsPrefs.isIgnoreMobileData()) {
                ToastUtils.showShortToast(R.string.network_use_watch_4g);
                AppDownloadManager.getInstance().addTasks(downloads);
            } else if (WearStateUtils.isWearConnected()) {
                showMobileDataDialog(context, downloads);
            } else if (callback != null) {
                callback.onDownload(downloads, true, true);
            }
        } else if (WearStateUtils.isWearConnected()) {
            ToastUtils.showShortToast(R.string.network_connect_tip);
        } else if (callback != null) {
            callback.onDownload(downloads, true, false);
        }
    }

    /**
     * An app with no remote signatures always passes. Otherwise both lists are sorted in place,
     * including the app's own wearApkSign list, and must be exactly equal. A package that is not
     * installed fails the check.
     */
    public static boolean checkApkSignature(Context context, AppItem app) {
        if (CollectionUtil.isEmpty(app.app.wearApkSign)) {
            return true;
        }
        try {
            List<String> localSign = Arrays.asList(SignatureHelper.getInstance(context).getSignatures(app.getPackageName()));
            Collections.sort(localSign);
            Collections.sort(app.app.wearApkSign);
            Logger.log(TAG, "pkg: %s, local sign: %s, remote sign: %s", app.getPackageName(), TextUtils.join(",", localSign), TextUtils.join(",", app.app.wearApkSign));
            return localSign.equals(app.app.wearApkSign);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(TAG, "checkPkgSign error, pkg: %s : %s ", app.getPackageName(), e.toString());
            return false;
        }
    }

    /**
     * Shows the dialog with no queued downloads and no Bluetooth option.
     */
    public static void showNoWifiDialog(Context context, NoWifiListener listener) {
        showNoWifiDialog(context, listener, null, false);
    }

    /**
     * Every dialog helper funnels through here. The context must be an Activity, and the dialog is
     * silently skipped when the Activity is finishing or destroyed.
     */
    private static void showDialog(Context context, Dialog dialog) {
        Activity activity = (Activity) context;
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showNoWifiDialog(final Context context, final NoWifiListener listener, final List<AppItem> downloads, boolean showUseBluetooth) {
        // The flag is set before the dialog is built, and afterwards it is reset to whatever
        // isShowing reports. If showDialog skipped a finishing Activity, the flag drops back to
        // false instead of blocking all future calls.
        if (!dialogShowing) {
            dialogShowing = true;
            boolean is4G;
            // Unconnected devices offer 4G when ConnectionUtil says it is supported. Connected
            // devices also need a ready SIM and an activity for the SIM settings action.
            if (WearStateUtils.isNotWearConnected()) {
                is4G = ConnectionUtil.isSupport4G(context);
            } else {
                is4G = ConnectionUtil.isSimReady(context) && ApkUtil.hasActivityForAction(context, "com.torsazo.ticwear.action.ACTION_SIM_SETTINGS");
            }
            final MenuDialog dialog = new MenuDialog(context);
            dialog.setCancelable(true);
            dialog.setIconResource(R.drawable.ic_wifi_off_24dp);
            dialog.setTitle(is4G ? R.string.no_wifi_4g_title : R.string.no_wifi_title);
            dialog.setMessageResource(is4G ? R.string.no_wifi_4g_msg : R.string.no_wifi_msg);
            if (is4G) {
                dialog.addMenuItem(R.drawable.ic_signal_cellular_alt_24dp, R.string.connect_4g, new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each menu item marks the dismissal as not a cancel first, so the dismiss
                        // listener does not report onCancelled for a deliberate choice.
                        dialog.setDismissAsCancel(false);
                        if (WearStateUtils.isWearConnected()) {
                            AppUtil.openSimSettings(context);
                        } else if (ConnectionUtil.isSimReady(context) || !ApkUtil.hasActivityForAction(context, "com.torsazo.ticwear.lpa.ACTION_START_SETUP")) {
                            AppUtil.openDataRoamingSettings(context);
                        } else {
                            ConnectionUtil.startSetup(context);
                        }
                        dialog.dismiss();
                    }
                });
            }
            dialog.addMenuItem(R.drawable.ic_wifi_24dp, R.string.connect_wifi, new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.setDismissAsCancel(false);
                    AppUtil.openWifiSettings(context, 102);
                    dialog.dismiss();
                }
            });
            if (showUseBluetooth) {
                // Choosing Bluetooth notifies the listener and then queues any downloads passed
                // in.
                dialog.addMenuItem(R.drawable.ic_bluetooth_24dp, R.string.use_bluetooth, new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.setDismissAsCancel(false);
                        if (listener != null) {
                            listener.onBluetoothSelected();
                        }
                        if (!CollectionUtil.isEmpty(downloads)) {
                            AppDownloadManager.getInstance().addTasks(downloads);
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
            // When connected, a dismissal still flagged as a cancel also reports onCancelled, so a
            // cancel can reach the listener through both this listener and the cancel listener.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    AppUtil.resetDialogShowing();
                    if (WearStateUtils.isWearConnected() && ((MenuDialog) dialog).isDismissAsCancel() && listener != null) {
                        listener.onCancelled();
                    }
                }
            });
            showDialog(context, dialog);
            dialogShowing = dialog.isShowing();
        }
    }

    /**
     * "Always" saves the preference, so later downloads in startDownloadList skip this dialog.
     * "Once" only queues these downloads. No cancel item is added.
     */
    public static void showMobileDataDialog(final Context context, final List<AppItem> downloads) {
        final MenuDialog dialog = new MenuDialog(context);
        dialog.setIconResource(R.drawable.ic_info_outline_white_24dp);
        dialog.setMessageResource(R.string.moile_data_title);
        dialog.addMenuItem(R.drawable.tic_ic_btn_ok, R.string.moile_data_always, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SettingsPrefs.setIgnoreMobileData(true);
                AppDownloadManager.getInstance().addTasks(downloads);
            }
        });
        dialog.addMenuItem(R.drawable.tic_ic_btn_ok, R.string.moile_data_once, new View.OnClickListener() {
            public void onClick(View v) {
                AppDownloadManager.getInstance().addTasks(downloads);
                dialog.dismiss();
            }
        });
        showDialog(context, dialog);
    }

    /**
     * Callbacks from showNoWifiDialog: onCancelled on cancel or on a dismissal that counts as a
     * cancel, and onBluetoothSelected from the Bluetooth item.
     */
    public interface NoWifiListener {
        void onCancelled();

        void onBluetoothSelected();
    }

    /**
     * Called by startDownloadList only when unconnected and the downloads could not be queued
     * directly, leaving the caller to prompt the user.
     */
    public interface DownloadCallback {
        void onDownload(List<AppItem> apps, boolean bluetoothAvailable, boolean onMobileData);
    }
}
