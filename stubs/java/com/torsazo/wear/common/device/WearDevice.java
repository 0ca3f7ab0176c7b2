// Stand-in for the maker wear SDK's WearDevice (three packages in the code): model facts a test or the start sets.
package com.torsazo.wear.common.device;

import android.content.Context;

public class WearDevice {
    private static boolean supported;
    private static boolean lteModel;
    private static boolean restricted;
    private static int type;

    public static boolean isSupported() {
        return supported;
    }

    public static void setSupported(boolean supported) {
        WearDevice.supported = supported;
    }

    public static boolean isLteModel() {
        return lteModel;
    }

    public static void setLteModel(boolean lteModel) {
        WearDevice.lteModel = lteModel;
    }

    public static boolean isRestricted() {
        return restricted;
    }

    public static void setRestricted(boolean restricted) {
        WearDevice.restricted = restricted;
    }

    public static int getType(Context context) {
        return type;
    }

    public static void setType(int type) {
        WearDevice.type = type;
    }
}
