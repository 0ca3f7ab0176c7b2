// Stand-in for the maker wear SDK's ConnectionState (two packages in the code): whether the phone is connected, read from the wearable link.
package com.torsazo.wear.common.state;

import com.torsazo.android.wearable.Wearable;

public class ConnectionState {
    public static boolean isConnected() {
        return !Wearable.NodeApi.getConnectedNodes(null).await().getNodes().isEmpty();
    }

    /** 1 connected, 0 not. */
    public static int getState() {
        return isConnected() ? 1 : 0;
    }
}
