// Stand-in for the maker SDK's PutDataRequest: what DataApi.putDataItem writes.
package com.torsazo.android.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
