// Stand-in for the maker SDK's AppContext: holds the application context for the SDK's own helpers.
package com.torsazo.android.common.util;

import android.content.Context;

public class AppContext {
    private static Context context;

    public static void init(Context context) {
        AppContext.context = context.getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
