// Stand-in for the maker SDK's MessageEvent: one message on the wearable link.
package com.torsazo.android.wearable;

public class MessageEvent {
    private final String nodeId;
    private final String path;
    private final byte[] data;

    public MessageEvent(String nodeId, String path, byte[] data) {
        this.nodeId = nodeId;
        this.path = path;
        this.data = data;
    }

    public String getSourceNodeId() {
        return nodeId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
