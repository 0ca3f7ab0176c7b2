// Stand-in for the maker SDK's DataApi: the data items written on this watch, kept in-process.
package com.torsazo.android.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.torsazo.android.common.api.ApiClient;
import com.torsazo.android.common.api.PendingResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataApi {
    private final List<DataItem> items = new CopyOnWriteArrayList<>();
    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    DataApi() {
    }

    public PendingResult<DataItemBuffer> getDataItems(ApiClient client) {
        DataItemBuffer buffer = new DataItemBuffer(NodeApi.status(client));
        if (buffer.getStatus().isSuccess()) {
            buffer.addAll(items);
        }
        return new PendingResult<>(buffer);
    }

    public void putDataItem(ApiClient client, PutDataRequest request) {
        if (NodeApi.status(client).isSuccess()) {
            putDataItem(Wearable.NodeApi.getLocalNode(client).await().getNode().getId(), request);
        }
    }

    /** Writes as the node with that id (this watch, or the phone a test or the start connects), replacing the item at the same uri, and tells the listeners on the main looper. */
    public void putDataItem(String nodeId, PutDataRequest request) {
        DataItem item = new DataItem(new Uri.Builder().scheme("wear").authority(nodeId)
                .path(request.path).build(), request.dataMap);
        for (DataItem old : items) {
            if (old.getUri().equals(item.getUri())) {
                items.remove(old);
            }
        }
        items.add(item);
        final DataEventBuffer events = new DataEventBuffer();
        events.add(new DataEvent(item, DataEvent.TYPE_CHANGED));
        for (final DataListener listener : listeners) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onDataChanged(events));
        }
    }

    public void addListener(ApiClient client, DataListener listener) {
        listeners.add(listener);
    }

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }
}
