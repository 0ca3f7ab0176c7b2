/*
 * Answers network questions: whether the current network is metered or Wi-Fi-like, whether the
 * process has a bound network, whether mobile data or a usable SIM is present. It also launches a
 * setup screen. Most queries first look at the network the process is bound to, through
 * getBoundNetwork, and fall back to the system's active network when none is bound.
 * isWifiNetworkInfo is the shared rule for what counts as unmetered, used by both isNetworkMetered
 * and isUnmeteredNetwork.
 */
package com.torsazo.ticwear.appstore.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.wear.common.device.WearDevice;

public class ConnectionUtil {
    /**
     * Decides from the bound network when there is one, where anything not Wi-Fi-like is metered.
     * With no bound network it asks about the active network, and with no ConnectivityManager it
     * assumes metered.
     */
    public static boolean isNetworkMetered(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = getBoundNetwork(cm);
        if (cm != null) {
            if (network != null) {
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                if (networkInfo != null) {
                    return !isWifiNetworkInfo(networkInfo);
                }
            }
            return cm.isActiveNetworkMetered();
        }
        return true;
    }

    /**
     * True only when the process is bound to a network; an active system network without a process
     * binding still gives false.
     */
    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return getBoundNetwork(cm) != null;
    }

    /**
     * On M and later this uses getBoundNetworkForProcess, and before M the static
     * getProcessDefaultNetwork; both give null when the process is not bound.
     */
    private static Network getBoundNetwork(ConnectivityManager cm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return cm != null ? cm.getBoundNetworkForProcess() : null;
        } else {
            return ConnectivityManager.getProcessDefaultNetwork();
        }
    }

    /**
     * Null when there is no ConnectivityManager, no bound network, or no info for that network.
     */
    public static NetworkInfo getBoundNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            Network network = getBoundNetwork(cm);
            if (null != network) {
                networkInfo = cm.getNetworkInfo(network);
            }
        }
        return networkInfo;
    }

    /**
     * Prefers the bound network and falls back to the active one, so isWatchMobile and isWatchWifi
     * look at the network the process will actually use.
     */
    private static NetworkInfo getCurrentNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = getBoundNetworkInfo(context);
        if (networkInfo == null && cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        return networkInfo;
    }

    /**
     * Wi-Fi, WiMAX and Ethernet always count; Bluetooth and proxy count only with subtype 1.
     * Mobile gives false. networkInfo must be non-null.
     */
    public static boolean isWifiNetworkInfo(NetworkInfo networkInfo) {
        int type = networkInfo.getType();
        int subType = networkInfo.getSubtype();
        Logger.debug("ConnectionUtils", "isNetworkWifi type: %s, subtype: %s", type, subType);
        boolean isWifi = type == ConnectivityManager.TYPE_WIFI
                || type == ConnectivityManager.TYPE_WIMAX
                || type == ConnectivityManager.TYPE_ETHERNET
                || type == ConnectivityManager.TYPE_BLUETOOTH && subType == 1
                || type == ConnectivityManager.TYPE_PROXY && subType == 1;
        return isWifi;
    }

    /**
     * Uses the application's context rather than a caller's, and gives false when the network has
     * no info.
     */
    public static boolean isWifiNetwork(Network network) {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppStoreApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info != null) {
                return isWifiNetworkInfo(info);
            }
        }
        return false;
    }

    public static boolean isWatchMobile(Context context) {
        NetworkInfo networkInfo = getCurrentNetworkInfo(context);
        boolean isWatchMobile = false;
        if (null != networkInfo) {
            Logger.debug("ConnectionUtils", "isWatchMobile networkInfo: %s", networkInfo.toString());
            // Exact type match, so only TYPE_MOBILE counts; null network info gives false.
            isWatchMobile = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        return isWatchMobile;
    }

    public static boolean isWatchWifi(Context context) {
        NetworkInfo networkInfo = getCurrentNetworkInfo(context);
        boolean isWatchWifi = false;
        if (null != networkInfo) {
            Logger.debug("ConnectionUtils", "isWatchWifi networkInfo: %s", networkInfo.toString());
            // Unlike isWifiNetworkInfo, only TYPE_WIFI counts here, so Ethernet or Bluetooth give
            // false.
            isWatchWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return isWatchWifi;
    }

    /**
     * Without a TelephonyManager the answer comes from WearDevice.isLteModel(); with one, the
     * presence of a SIM card decides.
     */
    public static boolean isSupport4G(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            boolean is4G = WearDevice.isLteModel();
            Logger.debug("ConnectionUtils", "support4g:%s, model:%s", is4G, Build.MODEL);
            return is4G;
        }
        boolean hasIcc = telephonyManager.hasIccCard();
        Logger.debug("ConnectionUtils", "support4g hasIccCard:%s", hasIcc);
        return hasIcc;
    }

    public static boolean hasTelephonyFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * When AppUtil.isIosPhone() is true, only a current Wi-Fi network counts as unmetered.
     * Otherwise a bound network is judged by isWifiNetworkInfo, and without one the system's
     * metered flag decides. With no ConnectivityManager this gives false, while isNetworkMetered
     * gives true in that case, so both report the network as unsuitable.
     */
    public static  boolean isUnmeteredNetwork(Context context) {
        if (AppUtil.isIosPhone()) {
            return isWatchWifi(context);
        } else {
            NetworkInfo networkInfo = getBoundNetworkInfo(context);
            if (networkInfo != null) {
                return isWifiNetworkInfo(networkInfo);
            } else {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    return !cm.isActiveNetworkMetered();
                } else {
                    return false;
                }
            }
        }
    }


    public static boolean isSimReady(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Requires SIM_STATE_READY and an operator code that does not start with 000; with no
        // TelephonyManager it gives false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY && !tm.getSimOperator().startsWith("000");
    }

    public static void startSetup(Context context) {
        Intent setupIntent = new Intent("com.torsazo.ticwear.lpa.ACTION_START_SETUP");
        // From an Activity, the result comes back to its onActivityResult under request code 106;
        // any other context starts the screen with no result.
        if(context instanceof Activity){
            ((Activity)context).startActivityForResult(setupIntent, 106);
        } else {
            context.startActivity(setupIntent);
        }
    }
}
