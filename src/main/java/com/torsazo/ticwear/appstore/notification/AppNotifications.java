/*
 * Posts and cancels the app store's system notifications: update availability, download progress,
 * install results, signature mismatches, mobile-network download prompts and app restore. Per-app
 * notifications use the app id as both the PendingIntent request code and the notification id, so
 * each new state for an app replaces the previous one in place. The four app-wide notifications
 * use the fixed ids 4133 to 4136. Every builder comes from createBuilder, which first makes sure
 * the matching channel exists on Android O and later. Tapping a notification opens MainActivity
 * with an intent_type extra that picks the screen.
 */
package com.torsazo.ticwear.appstore.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.utils.ApkUtil;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.JsonUtil;
import com.torsazo.ticwear.aw.appstore.R;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppNotifications {

    /**
     * Read once when the class loads, so AppStoreApplication's instance must already exist the
     * first time any member here is touched.
     */
    private static final String packageName = AppStoreApplication.getInstance().getPackageName();

    /**
     * Sorts the caller's list in place, so the caller also sees the new order, then posts one
     * summary notification under id 4133. The title carries the list size and the wearable page
     * shows the list itself. A later call replaces the earlier summary.
     */
    public static void notifyAppUpdate(Context context, List<AppInfo2> apps) {
        Logger.debug("NotificationMgr", "notifyAppUpdate");
        // Most recently updated apps first
        Collections.sort(apps, new Comparator<AppInfo2>() {
            @Override
            public int compare(AppInfo2 lhs, AppInfo2 rhs) {
                // The comparator returns only the sign of the long difference; casting the
                // difference straight to int could overflow for large gaps. A positive result when
                // rhs is newer puts newer apps earlier.
                long diffTime = rhs.updateTime - lhs.updateTime;
                int result = 0;
                if (diffTime > 0) {
                    result = 1;
                } else if (diffTime < 0) {
                    result = -1;
                }
                return result;
            }
        });

        // NotiDisplayActivity parses the apps back out of this JSON extra. FLAG_UPDATE_CURRENT
        // swaps the newest list into an existing matching PendingIntent instead of keeping stale
        // extras.
        Intent intent = new Intent(context, NotiDisplayActivity.class);
        intent.putExtra("apps", JsonUtil.toJson(apps));
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                4133, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = buildUpdateBuilder(context);
        // The display intent supplies the custom wearable page, with its height taken from the
        // noti_app_update dimension.
        builder.extend(new NotificationCompat.WearableExtender()
                        .setDisplayIntent(pendingIntent)
                        .setCustomContentHeight(context.getResources().getDimensionPixelSize(R.dimen.noti_app_update))
                        .setCustomSizePreset(NotificationCompat.WearableExtender.SIZE_DEFAULT))
                .build();
        // addExtras merges this bundle into the builder's extras, so the black background_color
        // travels with the built notification.
        Bundle extras = new Bundle();
        extras.putInt("background_color", Color.BLACK);
        builder.addExtras(extras);

        // This reuses request code 4133, but it stays a separate PendingIntent from the display
        // one because its intent targets a different component. Tapping the notification opens the
        // my-apps screen.
        intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_type", "intent_type_my_app");
        pendingIntent = PendingIntent.getActivity(context,
                4133, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setColor(context.getResources().getColor(R.color.noti_downloading_bg));
        builder.setSmallIcon(R.drawable.ic_appstore);
        // The string resource is a format with an integer slot for the count; for a list of 3
        // apps, 3 fills that slot.
        builder.setContentTitle(String.format(
                context.getString(R.string.apps_update_title_suffix), apps.size()));
        NotificationManagerCompat.from(context).notify(4133,
                builder.build());
    }

    /**
     * Repeated calls for the same app replace one entry, because the id is the app id.
     * setOnlyAlertOnce keeps every update after the first silent, and setOngoing stops the user
     * from swiping the entry away while the download runs.
     */
    public static void notifyDownloading(Context context, AppItem appItem) {
        // A null item, or one whose download is ignored, posts nothing. Every per-app notify
        // method in this class applies the same guard.
        if (appItem == null || appItem.isDownloadIgnored()) {
            return;
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_type", "intent_type_my_app");
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
            appItem.app.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // mProgress is a fraction. For 0.456, the text gets "45.6" and the bar value is (int) 45.6
        // = 45 out of 100.
        String text = buildProgressText(context, appItem.mProgress);
        NotificationCompat.Builder builder = buildProgressBuilder(context)
                .setSmallIcon(R.drawable.ic_file_download_white_16dp)
                .setContentTitle(appItem.app.name)
                .setContentText(text)
                .setProgress(100, (int)(appItem.mProgress * 100), false)
                .setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.noti_downloading_bg))
                .setAutoCancel(false)
                .setVibrate(null)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setChannelId("appstore_app_download")
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());
        // getExtras returns the builder's own bundle, so the flag put here is carried into the
        // notification built below.
        Bundle extras = builder.getExtras();
        extras.putBoolean("show_on_screen", false);

        NotificationManagerCompat mgr = NotificationManagerCompat.from(context);
        mgr.notify(appItem.app.id, builder.build());
    }

    /**
     * descArgId is a string resource id used as the body text. Tapping opens the failed app's
     * detail page, and the entry replaces that app's progress notification.
     */
    public static void notifyDownloadFailed(Context context, AppItem appItem, int descArgId) {
        if (appItem == null || appItem.isDownloadIgnored()) {
            return;
        }
        Logger.debug("NotificationMgr", "notifyDownloadFailed : %s", appItem.app.name);

        // intent_type_app_detail together with the package name asks MainActivity to open that
        // app's detail page.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_type", "intent_type_app_detail");
        intent.putExtra("intent_type_app_pkg", appItem.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
            appItem.app.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = buildCommonBuilder(context)
                .setSmallIcon(R.drawable.ic_error_outline_white_24dp)
                .setContentTitle(appItem.app.name)
                .setContentText(context.getString(descArgId))
                .setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.noti_install_fail_bg))
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(appItem.app.id,
                builder.build());
    }

    /**
     * Shares the app's id with the download notification, so it replaces the progress bar with an
     * indeterminate one; setProgress with indeterminate true ignores the 0.
     */
    public static void notifyInstalling(Context context, AppItem appItem) {
        if (appItem == null || appItem.isDownloadIgnored()) {
            return;
        }
        Logger.debug("NotificationMgr", "notifyInstalling : %s", appItem.app.name);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_type", "intent_type_app_detail");
        intent.putExtra("intent_type_app_pkg", appItem.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
            appItem.app.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = buildInstallBuilder(context)
                .setSmallIcon(R.drawable.ic_file_download_white_16dp)
                .setContentTitle(appItem.app.name)
                .setContentText(context.getString(R.string.noti_installing_content))
                .setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.noti_install_bg))
                .setAutoCancel(true)
                .setVibrate(null)
                .setProgress(100, 0, true);

        NotificationManagerCompat.from(context).notify(appItem.app.id,
                builder.build());
    }

    /**
     * Replaces the app's current notification with a completion entry. When the app needs a phone
     * companion, the body and the tap intent both switch to the mobile tip.
     */
    public static void notifyInstallSucceeded(Context context, AppItem appItem) {
        if (appItem == null || appItem.isDownloadIgnored()) {
            return;
        }
        Logger.debug("NotificationMgr", "notifyInstallSucceeded : %s", appItem.app.name);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_type", "intent_type_app_detail");
        intent.putExtra("intent_type_app_pkg", appItem.getPackageName());
        // The tip applies only when all three hold: the app does not run standalone on the watch,
        // the paired phone is not an iOS phone, and AppStateManager reports no companion for it.
        boolean showMobileTip = !appItem.isWearStandalone()
                && !AppUtil.isIosPhone()
                && !AppStateManager.getInstance().hasCompanion(appItem);
        if (showMobileTip) {
            intent.putExtra("intent_type_app_show_tip", true);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
            appItem.app.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = buildInstallBuilder(context);
        // A large icon is set only when the package is found and its icon is a BitmapDrawable.
        // Other drawable types leave the notification without a large icon.
        PackageInfo packageInfo = ApkUtil.getPackageInfo(context, appItem.getPackageName());
        if (packageInfo != null) {
            Drawable icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
            if (icon != null && icon instanceof BitmapDrawable) {
                builder.setLargeIcon(((BitmapDrawable) icon).getBitmap());
            }
        }
        builder.setSmallIcon(R.drawable.ic_done_white_18dp)
                .setContentTitle(appItem.app.name);
        if (showMobileTip) {
            builder.setContentText(context.getString(R.string.app_need_mobile_tip_desc));
        } else {
            builder.setContentText(context.getString(R.string.noti_installed_content));
        }
        builder.setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.noti_install_bg))
                .setAutoCancel(true);

        NotificationManagerCompat.from(context).notify(appItem.app.id,
                builder.build());
    }

    /**
     * Replaces the app's current notification with a failure entry on the install channel. Tapping
     * it opens the app's detail page.
     */
    public static void notifyInstallFailed(Context context, AppItem appItem) {
        if (appItem == null || appItem.isDownloadIgnored()) {
            return;
        }
        Logger.debug("NotificationMgr", "notifyInstallFailed : %s", appItem.app.name);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_type", "intent_type_app_detail");
        intent.putExtra("intent_type_app_pkg", appItem.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
            appItem.app.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = buildInstallBuilder(context)
                .setSmallIcon(R.drawable.ic_error_outline_white_24dp)
                .setContentTitle(appItem.app.name)
                .setContentText(context.getString(R.string.noti_install_fail_content))
                .setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.noti_install_fail_bg))
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(appItem.app.id,
                builder.build());
    }

    /**
     * One entry under fixed id 4134 lists the names of all given apps, joined by AppUtil. Each
     * call replaces the previous list instead of adding to it.
     */
    public static void notifyAppSignError(Context context, List<AppItem> signErrorApps) {
        Logger.debug("NotificationMgr", "notifyAppSignError");

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_type", "intent_type_my_app");
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                4134, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = buildSignErrorBuilder(context)
                .setSmallIcon(R.drawable.ic_error_outline_white_24dp)
                .setContentTitle(context.getString(R.string.apk_sign_not_match_title))
                .setContentText(context.getString(R.string.apk_sign_not_match_content,
                        AppUtil.joinAppNames(signErrorApps)))
                .setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.noti_install_fail_bg))
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(4134,
                builder.build());
    }

    /**
     * Uses fixed id 4135 on the high-importance appstore_alert_4g channel, with no title set. The
     * tap intent asks MainActivity for its 4G download alert.
     */
    public static void notify4gDownload(Context context) {
        Logger.debug("NotificationMgr", "notify4gDownload");

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_type", "intent_type_alert_4g_download");
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
            4135, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = build4gBuilder(context)
                .setSmallIcon(R.drawable.ic_appstore)
                .setContentText(context.getString(R.string.network_changed_notification))
                .setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.noti_downloading_bg))
                .setAutoCancel(true)
                .setVibrate(null)
                .setChannelId("appstore_alert_4g")
                .setWhen(System.currentTimeMillis());
        Bundle extras = builder.getExtras();
        extras.putBoolean("show_on_screen", false);

        NotificationManagerCompat.from(context).notify(4135,
                builder.build());
    }

    /**
     * Uses fixed id 4136 on the common channel. Tapping opens MainActivity's restore-apps flow.
     */
    public static void notifyRestoreApps(Context context) {
        Logger.debug("NotificationMgr", "notifyRestoreApps");

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_type", "intent_type_restore_apps");
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                4136, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = buildCommonBuilder(context)
                .setSmallIcon(R.drawable.ic_appstore)
                .setContentTitle(context.getString(R.string.restore_apps_title))
                .setContentText(context.getString(R.string.restore_apps_content))
                .setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.noti_downloading_bg))
                .setAutoCancel(true)
                .setVibrate(null)
                .setChannelId("appstore_common")
                .setWhen(System.currentTimeMillis());
        Bundle extras = builder.getExtras();
        extras.putBoolean("show_on_screen", false);

        NotificationManagerCompat.from(context).notify(4136,
                builder.build());
    }

    /**
     * The minimum importance keeps the frequent progress updates from interrupting the user.
     */
    private static NotificationCompat.Builder buildProgressBuilder(Context context) {
        return createBuilder(context, "appstore_app_download",
                "appstore_app_download", NotificationManager.IMPORTANCE_MIN);
    }

    /**
     * Uses the same channel id as buildProgressBuilder. createBuilder never changes an existing
     * channel, so the importance this channel ends up with on a device is whichever of the two
     * builders runs first.
     */
    private static NotificationCompat.Builder buildSignErrorBuilder(Context context) {
        return createBuilder(context, "appstore_app_download",
                "appstore_app_download", NotificationManager.IMPORTANCE_DEFAULT);
    }

    private static NotificationCompat.Builder buildInstallBuilder(Context context) {
        return createBuilder(context, "appstore_app_install",
                "appstore_app_install", NotificationManager.IMPORTANCE_DEFAULT);
    }

    private static NotificationCompat.Builder buildUpdateBuilder(Context context) {
        return createBuilder(context, "appstore_app_update",
                "appstore_app_update", NotificationManager.IMPORTANCE_DEFAULT);
    }

    private static NotificationCompat.Builder buildCommonBuilder(Context context) {
        return createBuilder(context, "appstore_common",
                "appstore_common", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * The only channel created at high importance.
     */
    private static NotificationCompat.Builder build4gBuilder(Context context) {
        return createBuilder(context, "appstore_alert_4g",
                "appstore_alert_4g", NotificationManager.IMPORTANCE_HIGH);
    }

    // Creates the channel on Android O+ if missing; otherwise falls back to a channel-less builder
    private static NotificationCompat.Builder createBuilder(Context context,
               String channelId, String channelName, int importance) {
        NotificationCompat.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Channel settings are applied only when the channel is first created. An existing
                // channel keeps whatever importance and flags it already has, whatever is passed
                // here.
                if (manager.getNotificationChannel(channelId) == null) {
                    NotificationChannel channel = new NotificationChannel(channelId, channelName,
                            importance);
                    // New channels don't bypass Do Not Disturb, show no launcher badge and hide
                    // their notifications on the lock screen.
                    channel.setBypassDnd(false);
                    channel.setShowBadge(false);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                    manager.createNotificationChannel(channel);
                }
                builder = new NotificationCompat.Builder(context, channelId);
            } else {
                Logger.warn("NotificationMgr", "NotificationManager is null");
            }
        }

        // This branch is reached below Android O, or when the service lookup returned null. The
        // one-argument constructor builds a notification without a channel.
        if (builder == null) {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    /**
     * Cancels by the app id, which clears whichever per-app notification is currently showing for
     * that app, whether progress, installing or a result. A null item is ignored.
     */
    public static void removeNotification(Context context, AppItem appItem) {
       if (appItem == null) {
           return;
       }
        Logger.debug("NotificationMgr", "removeNoti : %s", appItem.app.name);
        cancelNotification(context, appItem.app.id);
    }

    /**
     * Works for any id, including the fixed app-wide ids.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    /**
     * The pattern "0.0" keeps exactly one decimal and at least one integer digit: 0.05 gives "5.0"
     * and 1.0 gives "100.0". The result fills the string slot of noti_downloading_content.
     */
    private static String buildProgressText(Context context, float progress) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        String percent = decimalFormat.format(progress * 100);
        return String.format(context.getString(R.string.noti_downloading_content), percent);
    }
}
