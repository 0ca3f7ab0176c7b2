// Stand-in for the maker wear SDK's WearUtils: whether the maker's OS link is present (a test or the start sets it); no built-in search.
package com.torsazo.wear.util;

import android.content.Context;
import android.os.Build;

public class WearUtils {
    private static boolean connected;

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(boolean connected) {
        WearUtils.connected = connected;
    }

    public static boolean isDeviceSupported() {
        return false;
    }

    public static boolean isAppSupported(Context context) {
        return false;
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }
}
