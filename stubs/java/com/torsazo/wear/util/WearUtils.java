// Stand-in for the maker wear SDK's WearUtils: device facts (maker's OS link present, built-in search) that a test or the start sets.
package com.torsazo.wear.util;

import android.content.Context;
import android.os.Build;

public class WearUtils {
    private static boolean connected;
    private static boolean deviceSupported;
    private static boolean appSupported;

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(boolean connected) {
        WearUtils.connected = connected;
    }

    public static boolean isDeviceSupported() {
        return deviceSupported;
    }

    public static boolean isAppSupported(Context context) {
        return appSupported;
    }

    public static void setSupported(boolean device, boolean app) {
        deviceSupported = device;
        appSupported = app;
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }
}
