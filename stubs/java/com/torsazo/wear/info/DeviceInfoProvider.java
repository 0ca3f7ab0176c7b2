// Stand-in for the maker wear SDK's DeviceInfoProvider: the companion service's device id, which this watch lacks (so the code makes its own).
package com.torsazo.wear.info;

import android.content.Context;

public class DeviceInfoProvider {
    public static boolean isAvailable(Context context) {
        return false;
    }

    public static String getDeviceId(Context context) {
        return null;
    }
}
