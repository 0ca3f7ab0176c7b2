// Stand-in for the maker SDK's NodeApi: the local node and the connected phone, which a test or the start connects.
package com.torsazo.android.wearable;

import android.os.Handler;
import android.os.Looper;

import com.torsazo.android.common.api.ApiClient;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NodeApi {
    private final Node localNode = new Node("local", true);
    private final List<Node> connectedNodes = new CopyOnWriteArrayList<>();
    private final List<NodeListener> listeners = new CopyOnWriteArrayList<>();

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(ApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult(status(client), new ArrayList<>(connectedNodes)));
    }

    public PendingResult<GetLocalNodeResult> getLocalNode(ApiClient client) {
        return new PendingResult<>(new GetLocalNodeResult(localNode));
    }

    public void addListener(ApiClient client, NodeListener listener) {
        listeners.add(listener);
    }

    public void connectPeer(final Node node) {
        connectedNodes.add(node);
        for (final NodeListener listener : listeners) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onPeerConnected(node));
        }
    }

    public void disconnectPeer(final Node node) {
        connectedNodes.remove(node);
        for (final NodeListener listener : listeners) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onPeerDisconnected(node));
        }
    }

    static Status status(ApiClient client) {
        return new Status(client != null && client.isConnected());
    }

    public interface NodeListener {
        void onPeerConnected(Node node);

        void onPeerDisconnected(Node node);
    }

    public static class GetConnectedNodesResult {
        private final Status status;
        private final List<Node> nodes;

        GetConnectedNodesResult(Status status, List<Node> nodes) {
            this.status = status;
            this.nodes = nodes;
        }

        public Status getStatus() {
            return status;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    public static class GetLocalNodeResult {
        private final Node node;

        GetLocalNodeResult(Node node) {
            this.node = node;
        }

        public Node getNode() {
            return node;
        }
    }
}
