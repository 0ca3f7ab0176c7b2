/*
 * Static helpers over PackageManager: they list and query installed packages, launch apps, enable
 * or disable whole apps and this app's own components, check a downloaded APK against an expected
 * MD5, and ask the home screen to switch watch face. Every method takes the caller's Context and
 * keeps no state between calls. getPackageInfo is the shared lookup that returns null for a
 * missing package, and isAppInstalled and disableApp both use it. getLaunchIntent backs
 * isAppLaunchable. Watch face changes resolve a wallpaper service component and send it by
 * broadcast, with the action chosen by WearStateUtils.isNotWearConnected().
 */
package com.torsazo.ticwear.appstore.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.common.utils.Md5Util;
import com.torsazo.ticwear.appstore.entity.AppItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ApkUtil {

    /**
     * Returns the names of all installed packages from PackageManager. If that call throws, it
     * falls back to a shell command and keeps only names PackageManager can still resolve, so the
     * fallback yields enabled packages only. It never returns null: a failed fallback gives an
     * empty or partial list.
     */
    public static List<String> getInstalledPackageNames(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            List<PackageInfo> allPkgInfos = pm.getInstalledPackages(0);
            List<String> packageNames = new ArrayList<>();
            for (PackageInfo pkgInfo : allPkgInfos) {
                packageNames.add(pkgInfo.packageName);
            }
            return packageNames;
        } catch (Exception e) {
            Log.e("ApkUtil", "getAllLocalApps " + e);
            Logger.debug("ApkUtil", "getAllLocalApps run cmd");
        }
        // Fall back to listing the enabled packages through the shell
        List<String> enabledPackageNames = new ArrayList<>();
        BufferedReader reader = null;
        try {
            // pm list packages -e prints only enabled packages, one per line.
            Process process = Runtime.getRuntime().exec("pm list packages -e");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    // Strips everything up to the first colon, so package:com.example.app gives
                    // com.example.app. With no colon, indexOf is -1 and the whole line is used.
                    // The lookup also drops packages removed since the listing was printed.
                    PackageInfo info = pm.getPackageInfo(line.substring(line.indexOf(':') + 1), 0);
                    enabledPackageNames.add(info.packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    // removed since the list was taken: left out
                }
            }
            // Waited on only after stdout reaches end of stream, so the output is fully drained
            // before the process is reaped.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return enabledPackageNames;
    }

    /**
     * Null when the package is not installed or has no launcher entry point; isAppLaunchable
     * relies on that null.
     */
    public static Intent getLaunchIntent(Context context, String pkgname) {
        PackageManager pm = context.getPackageManager();
        return pm.getLaunchIntentForPackage(pkgname);
    }

    /**
     * Returns null instead of throwing for an unknown package, which makes it the presence check
     * behind isAppInstalled and disableApp.
     */
    public static PackageInfo getPackageInfo(Context context, String pkgname) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(pkgname, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug("ApkUtil", "Failed to get pakageInfo: %s", pkgname);
        }
        return null;
    }

    public static boolean isAppEnabled(Context context, String pkgname) {
        PackageManager pm = context.getPackageManager();
        // getApplicationEnabledSetting throws IllegalArgumentException for a package that does not
        // exist, so the package must already be installed.
        int enableState = pm.getApplicationEnabledSetting(pkgname);
        // A package still at its default state counts as enabled, as does one explicitly enabled;
        // any disabled state gives false.
        return enableState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                enableState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }

    public static boolean isAppInstalled(Context context, String pkgName) {
        return getPackageInfo(context, pkgName) != null;
    }

    public static boolean isAppLaunchable(Context context, String pkgName) {
        return getLaunchIntent(context, pkgName) != null;
    }

    public static void launchApp(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkgName);
        // Does nothing when there is no launch intent, so the caller cannot tell a missing
        // launcher from a successful start.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static void disableApp(Context context, String pkgName) {
        // Unknown packages are skipped, so setApplicationEnabledSetting is only called with a name
        // PackageManager resolved.
        if (getPackageInfo(context, pkgName) == null) {
            return;
        }
        // DONT_KILL_APP leaves a running process of that package alive while it is disabled.
        context.getPackageManager().setApplicationEnabledSetting(pkgName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void enableComponent(Context context, Class<?> clazz) {
        // The component is built from the caller's own package and the given class; DONT_KILL_APP
        // keeps this process running after the change.
        ComponentName mComponentName = new ComponentName(context, clazz);
        Logger.debug("ApkUtil", "enableComponent: %s", mComponentName);
        context.getPackageManager().setComponentEnabledSetting(mComponentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void disableComponent(Context context, Class<?> clazz) {
        ComponentName mComponentName = new ComponentName(context, clazz);
        Logger.debug("ApkUtil", "disableComponent: %s", mComponentName);
        context.getPackageManager().setComponentEnabledSetting(mComponentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static boolean isComponentEnabled(Context context, Class<?> clazz) {
        ComponentName mComponentName = new ComponentName(context, clazz);
        int componentEnabledSetting = context.getPackageManager()
                .getComponentEnabledSetting(mComponentName);
        Logger.debug("ApkUtil", "isComponentEnabled %s : %d",
                mComponentName, componentEnabledSetting);
        // Only an explicit enabled state matches. A component left at its default state gives
        // false here and also from isComponentDisabled, so the two checks are not opposites.
        return PackageManager.COMPONENT_ENABLED_STATE_ENABLED == componentEnabledSetting;
    }

    public static boolean isComponentDisabled(Context context, Class<?> clazz) {
        ComponentName mComponentName = new ComponentName(context, clazz);
        int componentEnabledSetting = context.getPackageManager()
                .getComponentEnabledSetting(mComponentName);
        Logger.debug("ApkUtil", "isComponentDisabled %s : %d",
                mComponentName, componentEnabledSetting);
        // True only for an explicit runtime disabled state; default, enabled and the other
        // disabled variants give false.
        return PackageManager.COMPONENT_ENABLED_STATE_DISABLED == componentEnabledSetting;
    }


    /**
     * Fails when the file is null or missing. Passes without hashing when the item has no expected
     * MD5. Otherwise the file digest must equal the expected string exactly. item and item.app
     * must be non-null.
     */
    public static boolean verifyApkMd5(File downloadedFile, AppItem item) {
        if (downloadedFile == null || !downloadedFile.exists()) {
            Logger.error("ApkUtil", "apk file not exits.");
            return false;
        }

        if (!TextUtils.isEmpty(item.app.wearApkMd5)) {
            try {
                String digest = Md5Util.getFileMd5(downloadedFile);
                Logger.debug("ApkUtil", "apk file md5 = %s, src md5 = %s ",
                        digest, item.app.wearApkMd5);
                // String.equals is case-sensitive, so the expected value must use the same letter
                // case and format that Md5Util.getFileMd5 returns.
                if (!item.app.wearApkMd5.equals(digest)) {
                    Logger.error("ApkUtil", "apk file md5 not correct.");
                    return false;
                }
            } catch (NoSuchAlgorithmException | IOException e) {
                Logger.error("ApkUtil", "digest file md5 error:" + e.toString());
                return false;
            }
        }
        return true;
    }

    public static boolean hasActivityForAction(Context context, String action) {
        final PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY limits results to activities that accept the DEFAULT category, which
        // are the ones an implicit startActivity can reach.
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resInfos != null && resInfos.size() > 0;
    }

    public static boolean hasMultipleLauncherActivities(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
        launchIntent.setPackage(packageName);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfoList = manager.queryIntentActivities(launchIntent, 0);
        // Returns true for more than one MAIN/LAUNCHER activity in the package; one or none gives
        // false.
        return resolveInfoList != null && resolveInfoList.size() > 1;
    }

    /**
     * Finds a wallpaper service declared by the package and broadcasts its component to switch the
     * watch face. An empty package name, or a package with no such service, does nothing.
     */
    public static void setWatchFaceFromPackage(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE);
        intent.setPackage(packageName);
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        if (list != null && list.size() > 0) {
            // When the package declares several wallpaper services, only the first resolved one is
            // used.
            ResolveInfo resolveInfo = list.get(0);
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            ComponentName wfComp = new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name);
            // This check picks both the action and the extra key. One branch sends the component
            // under watch_face_component and the other under EXTRA_TEXT, so the receivers of the
            // two actions read different keys.
            if (WearStateUtils.isNotWearConnected()) {
                intent = new Intent("com.google.android.wearable.watchface.action.SET_WATCH_FACE_PRIVILEGED");
                intent.putExtra("watch_face_component", wfComp);
            } else {
                intent = new Intent("com.torsazo.ticwear.home.action.CHANGE_WATCH_FACE");
                intent.putExtra(Intent.EXTRA_TEXT, wfComp);
            }
            context.sendBroadcast(intent);
            Logger.debug("ApkUtil", "Change watch face, " + wfComp);
        }
    }

    /**
     * Sends the component straight to the second action under EXTRA_TEXT. Unlike
     * setWatchFaceFromPackage, it neither checks that the class exists nor picks the action by
     * connection state.
     */
    public static void changeWatchFace(Context context, String pkg, String cls)
    {
        if(TextUtils.isEmpty(pkg) || TextUtils.isEmpty(cls))
        {
            return;
        }
        ComponentName wfComp =  new ComponentName(pkg, cls);
        final Intent intent = new Intent("com.torsazo.ticwear.home.action.CHANGE_WATCH_FACE");
        intent.putExtra(Intent.EXTRA_TEXT, wfComp);
        context.sendBroadcast(intent);
        Logger.debug("ApkUtil", "Change watch face, " + wfComp);
    }

}
