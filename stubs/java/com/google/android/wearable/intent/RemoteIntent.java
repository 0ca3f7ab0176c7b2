// Stand-in for the Wear support library's RemoteIntent: intents for the phone are kept while a phone is connected (a test reads them).
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.torsazo.android.wearable.Wearable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteIntent {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;
    private static final List<Intent> sentIntents = new CopyOnWriteArrayList<>();

    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver receiver) {
        boolean connected = !Wearable.NodeApi.getConnectedNodes(null).await().getNodes().isEmpty();
        if (connected) {
            sentIntents.add(intent);
        }
        if (receiver != null) {
            receiver.send(connected ? RESULT_OK : RESULT_FAILED, null);
        }
    }

    public static List<Intent> getSentIntents() {
        return sentIntents;
    }
}
