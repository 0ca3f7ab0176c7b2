// Stand-in for the maker SDK's ServiceConnector: binds a service found by intent and waits for it.
package com.torsazo.android.common.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.torsazo.android.common.utils.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ServiceConnector<T> {
    private final Context context;
    private final String tag;
    private volatile T service;
    private volatile int state;

    public ServiceConnector(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    protected abstract Intent getBindIntent();

    protected abstract T toService(IBinder binder);

    public boolean serviceExists() {
        return context.getPackageManager().resolveService(getBindIntent(), 0) != null;
    }

    /** 3 while connected, 0 otherwise. */
    public int getState() {
        return state;
    }

    public T getService() {
        return service;
    }

    /** Blocks up to 5 s for the binding, so it must not run on the main thread. */
    public void connect() {
        ResolveInfo info = context.getPackageManager().resolveService(getBindIntent(), 0);
        if (info == null) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        Intent intent = getBindIntent().setComponent(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        boolean bound = context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = toService(binder);
                state = 3;
                latch.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                state = 0;
            }
        }, Context.BIND_AUTO_CREATE);
        Logger.debug(tag, "bind %s: %s", intent, bound);
        if (bound) {
            try {
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
