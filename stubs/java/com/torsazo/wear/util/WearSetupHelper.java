// Stand-in for the maker wear SDK's setup wizard service: whether setup is needed (a test or the start sets it) and its start for a result.
package com.torsazo.wear.util;

import android.app.Activity;
import android.content.Intent;

public class WearSetupHelper {
    private static final String ACTION_SETUP = "com.torsazo.wear.setup.action.SETUP";
    private static volatile boolean setupNeeded;

    public static boolean isSetupNeeded(Activity activity) {
        return setupNeeded;
    }

    public static void setSetupNeeded(boolean needed) {
        setupNeeded = needed;
    }

    public static void startSetup(Activity activity, boolean fromApp, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_SETUP), requestCode);
    }
}
