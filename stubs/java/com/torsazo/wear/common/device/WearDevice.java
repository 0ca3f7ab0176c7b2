// Stand-in for the maker wear SDK's WearDevice (three packages in the code): model facts of a plain watch (not supported, no LTE, not restricted, type 0).
package com.torsazo.wear.common.device;

import android.content.Context;

public class WearDevice {
    public static boolean isSupported() {
        return false;
    }

    public static boolean isLteModel() {
        return false;
    }

    public static boolean isRestricted() {
        return false;
    }

    public static int getType(Context context) {
        return 0;
    }
}
