// Stand-in for the maker wear SDK's DeviceInfoProvider: the device id kept by the companion service, set by a test or the start.
package com.torsazo.wear.info;

import android.content.Context;

public class DeviceInfoProvider {
    private static volatile String deviceId;

    public static boolean isAvailable(Context context) {
        return deviceId != null;
    }

    public static String getDeviceId(Context context) {
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        DeviceInfoProvider.deviceId = deviceId;
    }
}
