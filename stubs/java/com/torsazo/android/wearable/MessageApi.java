// Stand-in for the maker SDK's MessageApi: messages to the connected phone are kept for a test to read; a test delivers the phone's.
package com.torsazo.android.wearable;

import android.os.Handler;
import android.os.Looper;

import com.torsazo.android.common.api.ApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageApi {
    private final List<MessageEvent> sentMessages = new CopyOnWriteArrayList<>();
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    MessageApi() {
    }

    /** Kept only while a phone is connected; the event's node id is the addressee. */
    public void sendMessage(ApiClient client, String nodeId, String path, byte[] data) {
        if (!Wearable.NodeApi.getConnectedNodes(client).await().getNodes().isEmpty()) {
            sentMessages.add(new MessageEvent(nodeId, path, data));
        }
    }

    public void addListener(ApiClient client, MessageListener listener) {
        listeners.add(listener);
    }

    public List<MessageEvent> getSentMessages() {
        return sentMessages;
    }

    public void deliver(final MessageEvent event) {
        for (final MessageListener listener : listeners) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onMessageReceived(event));
        }
    }

    public interface MessageListener {
        void onMessageReceived(MessageEvent event);
    }
}
