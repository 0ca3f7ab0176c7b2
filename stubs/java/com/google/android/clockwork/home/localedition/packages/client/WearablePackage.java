// Stand-in for the clockwork companion-package client's WearablePackage: the watch version of a phone package (a version code, b version name).
package com.google.android.clockwork.home.localedition.packages.client;

public class WearablePackage {
    public int a;
    public String b;

    public WearablePackage() {
    }

    public WearablePackage(int versionCode, String versionName) {
        a = versionCode;
        b = versionName;
    }
}
