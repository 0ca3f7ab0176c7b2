/*
 * Static payment helpers: a paid check keyed on the "not_paid" status string, payway names, price
 * formatting, and markPaid. markPaid flips an unpaid app to "paid", then queues its download and
 * announces it to MainController.
 */
package com.torsazo.ticwear.appstore.pay;

import android.content.Context;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.status.MainController;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.Locale;

public class PaymentUtil {
    /**
     * Anything other than a status of exactly "not_paid" counts as paid, including a null item, a
     * null app or a null status.
     */
    public static boolean isAppPaid(AppItem appItem) {
        if (appItem != null && appItem.app != null) {
            Logger.log("PaymentUtil", "name: %s, pkg: %s, payStatus: %s, price: %s", appItem.app.name, appItem.getPackageName(), appItem.app.appPayStatus, appItem.app.price);
        }
        // not_paid, paid.
        return (appItem == null || appItem.app == null || !"not_paid".equals(appItem.app.appPayStatus));
    }

    public static void launchPayment(AppInfo2 appInfo) {
        PaymentActivity.start2(appInfo.apkPackageName, appInfo.name, appInfo.price);
    }

    public static String getPayWayName(Context context, int paywayType) {
        String payWayName;
        // Case 3 maps to Alipay; every other value falls to WeChat, even though default is written
        // first.
        switch (paywayType) {
            // wechat.
            default:
                payWayName = context.getString(R.string.payment_wechat_pay);
                break;
            // ali.
            case 3:
                payWayName = context.getString(R.string.payment_payway_ali);
                break;
        }
        return payWayName;
    }

    public static String formatPrice(Context context, AppInfo2 appInfo) {
        // A null app gives an empty string rather than a formatted price.
        if (appInfo == null) {
            return "";
        }
        return String.format(Locale.getDefault(), context.getString(R.string.payment_coin_symbol), appInfo.price);
    }

    public static void markPaid(String apkPkgName) {
        AppItem appItem = AppStateManager.getInstance().getApp(apkPkgName);
        // isAppPaid returns true for a null app, so past this check appItem.app is non-null and
        // unpaid, and an already paid app is never queued twice.
        if (appItem == null || isAppPaid(appItem)) {
            return;
        }
        appItem.app.appPayStatus = "paid";
        AppDownloadManager.getInstance().addTask(appItem);
        MainController.getInstance().notifyAppAdded(appItem);
    }
}
