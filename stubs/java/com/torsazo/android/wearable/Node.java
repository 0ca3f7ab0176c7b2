// Stand-in for the maker SDK's Node: a device on the wearable link (the watch itself or its phone).
package com.torsazo.android.wearable;

public class Node {
    private final String id;
    private final boolean nearby;

    public Node(String id, boolean nearby) {
        this.id = id;
        this.nearby = nearby;
    }

    public String getId() {
        return id;
    }

    public boolean isNearby() {
        return nearby;
    }
}
