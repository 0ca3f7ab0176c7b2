// Stand-in for the maker SDK's DataItem: a uri (wear://<node id><path>) and its DataMap.
package com.torsazo.android.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
