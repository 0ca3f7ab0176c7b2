/*
 * Reads the screen size from the display metrics and converts dp values to pixels.
 */
package com.torsazo.ticwear.appstore.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * What fractions of the screen width are multiplied by, so the same fraction resources size
     * items here and in the adapters that multiply by getScreenWidth.
     */
    public static float getScreenScale(Context context) {
        // Returns the width in pixels as a float, so the scale always equals getScreenWidth.
        return getScreenWidth(context);
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // plus 0.5, so 5 pixels.
        return (int) (dp * metrics.density + 0.5f);
    }
}
