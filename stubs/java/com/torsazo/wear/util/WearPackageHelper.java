// Stand-in for the maker wear SDK's WearPackageHelper: package registrations with the watch system, kept for a test to read.
package com.torsazo.wear.util;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WearPackageHelper {
    private static final Map<String, Integer> registered = new ConcurrentHashMap<>();

    public static void register(Context context, String packageName, int flags) {
        registered.put(packageName, flags);
    }

    public static Integer getRegistration(String packageName) {
        return registered.get(packageName);
    }
}
