/*
 * Shows short or long toasts through the application instance, so callers need no Context of their
 * own; the text is given as a string or as a string resource id.
 */
package com.torsazo.ticwear.appstore.utils;

import android.content.Context;
import android.widget.Toast;

import com.torsazo.ticwear.appstore.AppStoreApplication;

public class ToastUtils {

    private static Context getContext() {
        return AppStoreApplication.getInstance();
    }

    public static void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_LONG).show();
    }
}
