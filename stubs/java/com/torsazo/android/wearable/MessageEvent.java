// Stand-in for the maker SDK's MessageEvent: one message on the wearable link, by its path.
package com.torsazo.android.wearable;

public class MessageEvent {
    private final String path;

    public MessageEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
