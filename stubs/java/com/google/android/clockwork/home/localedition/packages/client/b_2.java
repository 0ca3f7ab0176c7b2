// Stand-in for the clockwork companion-package client (obfuscated b_2): the phone's packages, which a test or the start sets.
package com.google.android.clockwork.home.localedition.packages.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private static volatile List<CompanionPackage> packages = new ArrayList<>();
    private final c_2 listener;

    public b_2(Context context, c_2 listener) {
        this.listener = listener;
    }

    /** Connects to the companion-package service; the listener hears a() on the main looper. */
    public void a() {
        new Handler(Looper.getMainLooper()).post(listener::a);
    }

    public List<CompanionPackage> b() throws RemoteException {
        return new ArrayList<>(packages);
    }

    public static void setCompanionPackages(List<CompanionPackage> companionPackages) {
        packages = new ArrayList<>(companionPackages);
    }
}
