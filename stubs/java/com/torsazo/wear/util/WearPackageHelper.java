// Stand-in for the maker wear SDK's WearPackageHelper: package registrations with the watch system, which nothing here reads.
package com.torsazo.wear.util;

import android.content.Context;

public class WearPackageHelper {
    public static void register(Context context, String packageName, int flags) {
    }
}
