// Stand-in for the maker wear SDK's UpdateCountHelper: update counts reported to the companion, kept for a test to read.
package com.torsazo.wear.util;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateCountHelper {
    private static final Map<String, Integer> counts = new ConcurrentHashMap<>();

    public static void setUpdateCount(Context context, String packageName, int count) {
        counts.put(packageName, count);
    }

    public static Integer getUpdateCount(String packageName) {
        return counts.get(packageName);
    }
}
