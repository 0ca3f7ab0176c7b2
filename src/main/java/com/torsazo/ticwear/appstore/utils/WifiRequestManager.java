/*
 * Obtains a Wi-Fi or cellular network with internet access, binds the whole process to it, and
 * tells waiting listeners whether that worked. At most one network callback is registered at a
 * time, because each new request first unregisters the previous one, so starting Wi-Fi cancels a
 * cellular attempt that is in progress. Each request has an 8 second main-thread timeout, which
 * ends in onFailed or, when asked, in a cellular attempt with its own 8 seconds. Listeners wait in
 * pendingListeners, which is cleared after each bind success or timeout failure.
 */
package com.torsazo.ticwear.appstore.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WifiRequestManager {

    public interface NetworkListener {
        void onAvailable(Network network);
        void onFailed();
    }

    /**
     * 等待Wi-Fi超时时间
     */
    private static final long networkTimeoutMillis = TimeUnit.SECONDS.toMillis(8);

    /**
     * Published with double-checked locking; volatile ensures another thread never sees a
     * half-built instance.
     */
    private static volatile WifiRequestManager instance;

    private ConnectivityManager connectivityManager;

    /**
     * These flags stop a second request of the same kind. They are cleared on that kind's timeout
     * or when any network gets bound; the cellular one also when a Wi-Fi request replaces it.
     */
    private boolean wifiRequesting = false;
    private boolean mobileRequesting = false;

    /**
     * Non-null only while a request is live. unregisterCallback sets it to null, so
     * registerCallback builds a fresh callback for each request.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    private Handler timeoutHandler;

    /**
     * Wi-Fi连接，超时处理
     */
    private static final int MSG_WIFI_TIMEOUT = 1;
    /**
     * 4G连接，超时处理
     */
    private static final int MSG_4G_TIMEOUT = 2;
    /**
     * Wi-Fi连接，超时处理，尝试使用4G
     */
    private static final int MSG_WIFI_TIMEOUT_TRY4G = 3;

    /**
     * Filled by the request methods and by addListener, and emptied on bind success or timeout
     * failure. It is touched from callers' threads, from the main-thread handler and from the
     * network callback.
     */
    private List<NetworkListener> pendingListeners;

    public static WifiRequestManager getInstance() {
        if (instance == null) {
            synchronized (WifiRequestManager.class) {
                if (instance == null) {
                    instance = new WifiRequestManager();
                }
            }
        }

        return instance;
    }

    private WifiRequestManager() {
        pendingListeners = new ArrayList<>();

        // Built on the main looper, so timeouts, onFailed and the posted onAvailable calls all
        // run on the main thread.
        timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_WIFI_TIMEOUT:
                        Logger.debug("WifiRequestManager", "Network wifi connection timeout");
                        wifiRequesting = false;
                        // Unregistering the callback also drops the system request, so a network
                        // that appears after the timeout is not bound.
                        unregisterCallback();
                        notifyListenersFailed();
                        break;
                    case MSG_4G_TIMEOUT:
                        Logger.debug("WifiRequestManager", "Network 4g connection timeout");
                        mobileRequesting = false;
                        unregisterCallback();
                        notifyListenersFailed();
                        break;
                    case MSG_WIFI_TIMEOUT_TRY4G:
                        Logger.debug("WifiRequestManager", "Network connection wifi timeout, try 4g");
                        wifiRequesting = false;
                        // Passing null keeps the listeners that the Wi-Fi request queued, and the
                        // cellular attempt answers them. For example, requestWifi(l, true) with no
                        // Wi-Fi gives up at 8 s and requests cellular; if that also fails, l gets
                        // onFailed at about 16 s.
                        request4gNetwork(null);
                        break;
                }
            }
        };

        connectivityManager = (ConnectivityManager) AppStoreApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Request wifi network
     */
    public void requestWifi(NetworkListener listener) {
        requestWifi(listener, false);
    }

    /**
     * @param try4gIfNotAvailable if wifi request error, try 4g
     */
    public void requestWifi(NetworkListener listener, boolean try4gIfNotAvailable) {
        Logger.debug("WifiRequestManager", "request wifi network");

        // A listener already waiting is not queued again. A listener passed while a Wi-Fi request
        // is already running still joins that request's result before the early return.
        if (listener != null && !pendingListeners.contains(listener)) {
            pendingListeners.add(listener);
        }

        if (wifiRequesting) {
            return;
        }

        wifiRequesting = true;
        // Dropping the old callback also cancels a pending request of the other kind, so its
        // timeout and flag go with it.
        unregisterCallback();
        timeoutHandler.removeMessages(MSG_4G_TIMEOUT);
        mobileRequesting = false;

        // 1. setup request
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // 2. create callback
        registerCallback();

        // 3. request wifi
        connectivityManager.requestNetwork(request, networkCallback);

        // 4. set timeout timer, optionally falling back to mobile
        int timeoutType = MSG_WIFI_TIMEOUT;
        if (try4gIfNotAvailable) {
            timeoutType = MSG_WIFI_TIMEOUT_TRY4G;
        }
        // The message type decides what the timeout does: MSG_WIFI_TIMEOUT fails the listeners,
        // while MSG_WIFI_TIMEOUT_TRY4G starts a cellular attempt instead.
        timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(timeoutType), networkTimeoutMillis);
    }

    public void request4gNetwork(NetworkListener listener) {
        Logger.debug("WifiRequestManager", "request 4g network");

        if (listener != null && !pendingListeners.contains(listener)) {
            pendingListeners.add(listener);
        }

        if (mobileRequesting) {
            return;
        }

        mobileRequesting = true;
        // Replaces any callback left from a Wi-Fi attempt. On the fallback path the Wi-Fi timeout
        // has already fired, so only the cellular timeout is then pending.
        unregisterCallback();

        // 1. setup request
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // 2. create callback
        registerCallback();

        // 3. request 4g
        connectivityManager.requestNetwork(request, networkCallback);

        // 4. set timeout timer
        timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(MSG_4G_TIMEOUT), networkTimeoutMillis);
    }

    private void registerCallback() {
        if (networkCallback == null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Logger.debug("WifiRequestManager", "onAvailable networkinfo: "
                            + connectivityManager.getNetworkInfo(network));
                    // 5. bind process to the network
                    boolean success;
                    // bindProcessToNetwork exists from API 23; older releases use the static
                    // setProcessDefaultNetwork to bind the process.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        success = connectivityManager.bindProcessToNetwork(network);
                    } else {
                        success = ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    Logger.debug("WifiRequestManager", "bindProcessToNetwork success ? " + success);
                    // When binding fails nothing is cleared, so the pending timeout later reports
                    // onFailed.
                    if (success) {
                        // All three timeouts are cleared because this one callback serves
                        // whichever kind of network was requested.
                        timeoutHandler.removeMessages(MSG_WIFI_TIMEOUT);
                        timeoutHandler.removeMessages(MSG_4G_TIMEOUT);
                        timeoutHandler.removeMessages(MSG_WIFI_TIMEOUT_TRY4G);
                        wifiRequesting = false;
                        mobileRequesting = false;
                        for (final NetworkListener listener : pendingListeners) {
                            if (listener != null) {
                                // Each listener call is posted to the main-thread handler instead
                                // of running here. The list is cleared right after the calls are
                                // queued, and each posted runnable keeps its own listener
                                // reference.
                                timeoutHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onAvailable(network);
                                    }
                                });
                            }
                        }
                        pendingListeners.clear();
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectivityManager.bindProcessToNetwork(null);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                    }
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    Logger.debug("WifiRequestManager", "onLost networkinfo: " + networkInfo);
                    if (networkInfo == null) {
                        ToastUtils.showShortToast(R.string.net_not_work);
                    } else if (ConnectionUtil.isWifiNetworkInfo(networkInfo)){
                        ToastUtils.showShortToast(R.string.wifi_not_work);
                    } else {
                        ToastUtils.showShortToast(R.string.mobile_not_work);
                    }
                }
            };
        }
    }

    /**
     * if network fail, call this
     */
    private void notifyListenersFailed() {
        // The list is copied and cleared before any listener is called. A listener that starts a
        // new request from onFailed then queues itself for that new request, and the loop never
        // walks a list that is being changed.
        List<NetworkListener> copy = new ArrayList<>(pendingListeners);
        pendingListeners.clear();
        for (NetworkListener listener : copy) {
            if (listener != null) {
                listener.onFailed();
            }
        }
    }

    /**
     * Drops the callback and unbinds the process. Flags, pending timeouts and queued listeners are
     * left unchanged.
     */
    public void release() {
        Logger.debug("WifiRequestManager", "release process network");
        unregisterCallback();
        unbindProcessNetwork();
    }

    public void unregisterCallback() {
        Logger.debug("WifiRequestManager", "unregister network callback");
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    /**
     * Unlike the request methods, this adds without a duplicate check, so a listener added twice
     * is notified twice.
     */
    public void addListener(NetworkListener listener) {
        pendingListeners.add(listener);
    }

    public void removeListener(NetworkListener listener) {
        pendingListeners.remove(listener);
    }

    /**
     * Passing null to either API returns the process to the default network.
     */
    public void unbindProcessNetwork() {
        Logger.debug("WifiRequestManager", "unbind process network");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

}
