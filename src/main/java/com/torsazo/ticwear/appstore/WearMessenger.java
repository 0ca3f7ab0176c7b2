/*
 * Process-wide singleton that sends messages to the paired phone and tracks whether one can be
 * reached. init must run first, because it creates iosClient and apiClient and starts the
 * connection. sendText and sendBytes pass into sendMessage, which picks iosClient or
 * Wearable.MessageApi based on AppUtil.isIosPhone(). The connected and nearby flags are set by a
 * node query after onConnected and then by the peer connect and disconnect callbacks; the status
 * methods read them.
 */
package com.torsazo.ticwear.appstore;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.ApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.wearable.Node;
import com.torsazo.android.wearable.NodeApi;
import com.torsazo.android.wearable.Wearable;
import com.torsazo.ticwear.appstore.utils.AppUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearMessenger implements ApiClient.ConnectionCallbacks,
    ApiClient.OnConnectionFailedListener, NodeApi.NodeListener,
    com.torsazo.wear.b.a_2.a_3 {
  private static WearMessenger instance;
  /**
   * True once any connected node has been seen; nearby holds the isNearby() value of the node that
   * last changed it.
   */
  private boolean connected = false;
  private boolean nearby = false;
  private Context context;
  private ApiClient apiClient;
  private com.torsazo.wear.b.a_2 iosClient;

  private WearMessenger() {
  }

  public static synchronized WearMessenger getInstance() {
    if (instance == null) {
      instance = new WearMessenger();
    }
    return instance;
  }

  /**
   * Must be called before any send or status method, since those use iosClient and apiClient,
   * which are created here.
   */
  public void init(Context context) {
    this.context = context;
    iosClient = new com.torsazo.wear.b.a_2(context);
    iosClient.a(this);
    apiClient = new ApiClient.Builder(context).addApi(Wearable.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
    apiClient.connect();
  }

  public void sendText(String path, String msg) {
    try {
      // UTF-8 is always supported by Java, so this catch only satisfies the checked exception.
      sendBytes(path, msg.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      Log.e("TransmitionClient", "Encoding:", e);
    }
  }

  public void sendBytes(String path, byte[] data) {
    // Every message sent this way targets the node id default_node rather than a queried node id.
    sendMessage("default_node", path, data);
  }

  /**
   * When AppUtil.isIosPhone() is true the message goes through iosClient, otherwise through
   * Wearable.MessageApi with apiClient. The log line builds a String from data, so data must be non-null.
   */
  public void sendMessage(String node, String path, byte[] data) {
    Logger.debug("TransmitionClient", "sendMessage  path:" + path + " data:" + new String(data));
    if (AppUtil.isIosPhone()) {
      Logger.debug("TransmitionClient", "send msg to ios");
      iosClient.a(node, path, data);
    } else {
      Logger.debug("TransmitionClient", "send msg to android");
      Wearable.MessageApi.sendMessage(apiClient, node, path, data);
    }
  }

  public boolean isAndroidNodeNearby() {
    if (AppUtil.isIosPhone()) {
      return false;
    } else {
      return nearby;
    }
  }

  public boolean isConnected() {
    return isAndroidNodeNearby() || isIosConnected();
  }

  /**
   * True for a node reached only remotely: connected true with nearby false gives true, while a
   * nearby node gives false.
   */
  public boolean isCloudConnected() {
    return connected && !nearby;
  }

  /**
   * Always false when AppUtil.isIosPhone() is false.
   */
  public boolean isIosConnected() {
    if (!AppUtil.isIosPhone()) {
      return false;
    } else {
      return iosClient.a();
    }
  }

  @Override public void onConnected(Bundle bundle) {
    // The listener is added before the first query so that later peer changes keep the flags
    // current.
    Wearable.NodeApi.addListener(apiClient, this);

    refreshConnectionStatus();
  }

  private void refreshConnectionStatus() {
    Log.d("TransmitionClient", "setInitStatus");
    // The query is asynchronous and only the first returned node decides nearby; until the
    // callback runs, the flags keep their old values.
    Wearable.NodeApi.getConnectedNodes(apiClient)
        .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
          @Override
          public void onResult(NodeApi.GetConnectedNodesResult result) {
            if (result != null && result
                .getStatus().isSuccess()) {
              List<Node> connectNodes = result.getNodes();
              if (!connectNodes.isEmpty()) {
                connected = true;
                Node node = connectNodes.get(0);
                nearby = node.isNearby();
              } else {
                connected = false;
                nearby = false;
              }
            } else {
              Logger.debug("TransmitionClient", "GetConnectedNodeResult is not success.");
              connected = false;
              nearby = false;
            }
          }
        });
  }

  /**
   * Suspension and failure leave connected and nearby at their last values.
   */
  @Override public void onConnectionSuspended(int cause) {
    //NO-OP
  }

  @Override public void onConnectionFailed(ConnectionResult result) {
    //NO-OP
  }

  @Override public void onPeerConnected(Node node) {
    connected = true;
    // A peer that is not nearby leaves nearby unchanged.
    if (node.isNearby()) {
      nearby = true;
    }
  }

  @Override public void onPeerDisconnected(Node node) {
    connected = false;
    if (node.isNearby()) {
      nearby = false;
    }
  }

  /**
   * Blocks the calling thread for up to 3000 ms and returns an empty string when no node is found
   * or the status is not a success.
   */
  public String getConnectedNodeId() {
    NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(apiClient)
        .await(3000L, TimeUnit.MILLISECONDS);
    if (!result.getNodes().isEmpty() && result.getStatus().isSuccess()) {
      return result.getNodes().get(0).getId();
    }
    return "";
  }

  @Override public void e() {
    //NO-OP
  }

  @Override public void b(String path, byte[] data) {
    //NO-OP
  }

  @Override public void a(boolean connect, boolean release) {
    //NO-OP
  }

  @Override public void f() {
  }
}
