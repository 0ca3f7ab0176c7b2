/*
 * Resets the stored last data-load time to zero whenever a broadcast reaches it; the log text
 * marks boot completion as the expected trigger.
 */
package com.torsazo.ticwear.appstore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.SettingsPrefs;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("BootReceiver", "device boot completed");
        SettingsPrefs.setLastLoadDataTime(0L);
    }
}
