// Stand-in for the maker SDK's DataItemBuffer: the data items one getDataItems call returned.
package com.torsazo.android.wearable;

import com.torsazo.android.common.api.Status;

import java.util.ArrayList;

public class DataItemBuffer extends ArrayList<DataItem> {
    private final Status status;

    DataItemBuffer(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public void release() {
        clear();
    }
}
