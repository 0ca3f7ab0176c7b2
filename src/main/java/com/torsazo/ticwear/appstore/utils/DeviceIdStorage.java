/*
 * Keeps the device id in the misc preferences under the key did; getStoredDeviceId returns null
 * when nothing was saved, and DeviceIdHelper treats that as missing.
 */
package com.torsazo.ticwear.appstore.utils;

import android.content.Context;

import com.torsazo.android.common.utils.SharedPreferencesHelper;

public class DeviceIdStorage {
    public static String getStoredDeviceId(Context ctx) {
        return SharedPreferencesHelper.getString(ctx, "misc", "did", null);
    }

    public static void saveDeviceId(Context ctx, String did) {
        SharedPreferencesHelper.putString(ctx, "misc", "did", did);
    }
}
