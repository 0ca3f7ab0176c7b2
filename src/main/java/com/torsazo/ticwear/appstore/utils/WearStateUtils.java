/*
 * Static wrappers that expose WearUtils.isConnected() and its negation as checks of the wear
 * connection.
 */
package com.torsazo.ticwear.appstore.utils;

import com.torsazo.wear.util.WearUtils;

public class WearStateUtils {
    public static boolean isNotWearConnected() {
        return !WearUtils.isConnected();
    }

    public static boolean isWearConnected() {
        return WearUtils.isConnected();
    }
}
