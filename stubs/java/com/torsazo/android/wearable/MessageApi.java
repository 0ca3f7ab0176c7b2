// Stand-in for the maker SDK's MessageApi: messages to the phone go nowhere; a test delivers the phone's.
package com.torsazo.android.wearable;

import android.os.Handler;
import android.os.Looper;

import com.torsazo.android.common.api.ApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageApi {
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    MessageApi() {
    }

    public void sendMessage(ApiClient client, String nodeId, String path, byte[] data) {
    }

    public void addListener(ApiClient client, MessageListener listener) {
        listeners.add(listener);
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
