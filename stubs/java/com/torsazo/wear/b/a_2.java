// Stand-in for the maker wear SDK's iOS phone link (obfuscated b.a_2, listener a_3): up while an iOS phone is connected; its messages join MessageApi's kept list.
package com.torsazo.wear.b;

import android.content.Context;
import android.support.wearable.phone.PhoneDeviceType;

import com.torsazo.android.wearable.Wearable;

public class a_2 {
    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    /** The link reports no events of its own: phone state changes come through NodeApi. */
    public void a(a_3 listener) {
    }

    public void a(String nodeId, String path, byte[] data) {
        Wearable.MessageApi.sendMessage(null, nodeId, path, data);
    }

    public boolean a() {
        return PhoneDeviceType.getPhoneDeviceType(context) == PhoneDeviceType.DEVICE_TYPE_IOS
                && !Wearable.NodeApi.getConnectedNodes(null).await().getNodes().isEmpty();
    }

    public interface a_3 {
        void e();

        void b(String path, byte[] data);

        void a(boolean connected, boolean released);

        void f();
    }
}
