// Stand-in for the Wear support library's RemoteIntent: starting an activity on the phone succeeds while a phone is connected.
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.torsazo.android.wearable.Wearable;

public class RemoteIntent {
    private static final int RESULT_OK = 0;
    private static final int RESULT_FAILED = 1;

    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver receiver) {
        // The intent itself is ignored; only a connected node decides the result.
        boolean connected = !Wearable.NodeApi.getConnectedNodes(null).await().getNodes().isEmpty();
        if (receiver != null) {
            receiver.send(connected ? RESULT_OK : RESULT_FAILED, null);
        }
    }
}
