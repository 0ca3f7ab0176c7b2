// Stand-in for the clockwork companion-package client's CompanionPackage: a package installed on the phone (fields a name, b wear version).
package com.google.android.clockwork.home.localedition.packages.client;

public class CompanionPackage {
    public String a;
    public WearablePackage b;

    public CompanionPackage() {
    }

    public CompanionPackage(String packageName, WearablePackage wearablePackage) {
        a = packageName;
        b = wearablePackage;
    }
}
