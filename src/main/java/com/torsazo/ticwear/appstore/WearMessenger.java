package com.torsazo.ticwear.appstore;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.torsazo.android.common.api.g;
import com.torsazo.android.common.e.h;
import com.torsazo.android.wearable.k;
import com.torsazo.android.wearable.l;
import com.torsazo.android.wearable.n;
import com.torsazo.wear.f.f;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton. init() must run before any send or status query, since those use
 * context, iosClient and apiClient.
 */
public class WearMessenger implements com.torsazo.android.common.api.c_2
    .b_2, com.torsazo.android.common.api.c_2.c_3, l.c_2,
    com.torsazo.wear.b.a_2.a_3 {
  private static WearMessenger instance;
  private boolean connected = false;
  private boolean nearby = false;
  private Context context;
  private com.torsazo.android.common.api.c_2 apiClient;
  private com.torsazo.wear.b.a_2 iosClient;

  private WearMessenger() {
  }

  public static synchronized WearMessenger getInstance() {
    if (instance == null) {
      instance = new WearMessenger();
    }
    return instance;
  }

  public void init(Context context) {
    this.context = context;
    iosClient = new com.torsazo.wear.b.a_2(context);
    iosClient.a(this);
    apiClient = new com.torsazo.android.common.api.c_2.a_2(context).a(n.b)
        .a((com.torsazo.android.common.api.c_2.b_2) this)
        .a((com.torsazo.android.common.api.c_2.c_3) this)
        .a();
    apiClient.a();
  }

  public void sendText(String path, String msg) {
    try {
      sendBytes(path, msg.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      Log.e("TransmitionClient", "Encoding:", e);
    }
  }

  public void sendBytes(String path, byte[] data) {
    sendMessage("default_node", path, data);
  }

  /**
   * When f.a(context) is true the message goes through iosClient, otherwise through n.e with
   * apiClient. The log line builds a String from data, so data must be non-null.
   */
  public void sendMessage(String node, String path, byte[] data) {
    h.a("TransmitionClient", "sendMessage  path:" + path + " data:" + new String(data));
    if (f.a(context)) {
      h.a("TransmitionClient", "send msg to ios");
      iosClient.a(node, path, data);
    } else {
      h.a("TransmitionClient", "send msg to android");
      n.e.a(apiClient, node, path, data);
    }
  }

  /**
   * nearby is only consulted on the non-iOS path; on the iOS path this is always false.
   */
  public boolean isAndroidNodeNearby() {
    if (f.a(context)) {
      return false;
    } else {
      return nearby;
    }
  }

  /**
   * Always false when f.a(context) is false.
   */
  public boolean isIosConnected() {
    if (!f.a(context)) {
      return false;
    } else {
      return iosClient.a();
    }
  }

  /**
   * Registers for node changes, then seeds connected and nearby from the current node list.
   */
  @Override public void a(Bundle bundle) {
    n.f.a(apiClient, this);

    refreshConnectionStatus();
  }

  private void refreshConnectionStatus() {
    Log.d("TransmitionClient", "setInitStatus");
    n.f.a(apiClient)
        .a(new g<l.a_2>() {
          @Override
          public void a(l.a_2 result) {
            if (result != null && result
                .b().a()) {
              List<k> connectNodes = result.a();
              if (!connectNodes.isEmpty()) {
                connected = true;
                // Only the first node decides nearby; any other connected nodes are ignored.
                k node = connectNodes.get(0);
                nearby = node.isNearby();
              } else {
                connected = false;
                nearby = false;
              }
            } else {
              h.a("TransmitionClient", "GetConnectedNodeResult is not success.");
              connected = false;
              nearby = false;
            }
          }
        });
  }

  @Override public void a(int cause) {
    //NO-OP
  }

  @Override public void a(com.torsazo.android.common.a_2 result) {
    //NO-OP
  }

  @Override public void a(k node) {
    connected = true;
    // nearby only changes for a nearby node; any other node leaves it as it was.
    if (node.isNearby()) {
      nearby = true;
    }
  }

  @Override public void b(k node) {
    connected = false;
    if (node.isNearby()) {
      nearby = false;
    }
  }

  public String getConnectedNodeId() {
    // Blocks for up to 3 seconds, so keep it off the main thread. Returns "" when no node is
    // connected or the call did not succeed.
    l.a_2 result = n.f.a(apiClient).a(3000L, TimeUnit.MILLISECONDS);
    if (!result.a().isEmpty() && result.b().a()) {
      return result.a().get(0).getId();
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
