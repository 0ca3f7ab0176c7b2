// Stand-in for the maker SDK's DeviceIdGenerator: a new random id, or the legacy id taken from ANDROID_ID.
package com.torsazo.android.common.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceIdGenerator {
    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateLegacy(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
