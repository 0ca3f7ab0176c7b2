// Stand-in for the clockwork companion-package client's listener (obfuscated c_2): a() connected, b() disconnected.
package com.google.android.clockwork.home.localedition.packages.client;

public interface c_2 {
    void a();

    void b();
}
