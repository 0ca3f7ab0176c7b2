/*
 * Reports whether the app holds the given permission, by comparing
 * ContextCompat.checkSelfPermission against PERMISSION_GRANTED.
 */
package com.torsazo.ticwear.appstore.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    public static boolean isPermissionGranted(Context context, String permission) {
        if(ContextCompat.checkSelfPermission(context, permission) ==  PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
}
