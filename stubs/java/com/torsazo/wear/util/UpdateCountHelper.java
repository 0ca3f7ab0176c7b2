// Stand-in for the maker wear SDK's UpdateCountHelper: update counts reported to the companion, which nothing on this watch shows.
package com.torsazo.wear.util;

import android.content.Context;

public class UpdateCountHelper {
    public static void setUpdateCount(Context context, String packageName, int count) {
    }
}
