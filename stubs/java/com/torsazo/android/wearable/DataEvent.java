// Stand-in for the maker SDK's DataEvent: a data item that changed (1) or was deleted (2).
package com.torsazo.android.wearable;

public class DataEvent {
    static final int TYPE_CHANGED = 1;
    private final DataItem item;
    private final int type;

    DataEvent(DataItem item, int type) {
        this.item = item;
        this.type = type;
    }

    public DataItem getDataItem() {
        return item;
    }

    public int getType() {
        return type;
    }
}
