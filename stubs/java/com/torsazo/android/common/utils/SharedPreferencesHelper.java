// Stand-in for the maker SDK's SharedPreferencesHelper: string values in a named private preferences file.
package com.torsazo.android.common.utils;

import android.content.Context;

public class SharedPreferencesHelper {
    public static String getString(Context context, String file, String key, String defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
