/*
 * Logs the received action and calls AppRestoreMgr's restoreOnStart for every broadcast, whatever
 * the action; the intent is used only for the log line.
 */
package com.torsazo.ticwear.appstore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.utils.AppRestoreMgr;

public class SetupBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("SetupBootReceiver", "onReceive: " + intent.getAction());
        AppRestoreMgr.getInstance().restoreOnStart();
    }
}
