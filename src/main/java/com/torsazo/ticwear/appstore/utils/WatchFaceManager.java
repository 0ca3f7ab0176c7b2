/*
 * Finds watch faces that this device has published as data items, and republishes a chosen one
 * with its visibility changed, all through a wearable ApiClient. connect must run first, because
 * apiClient is only set there and every lookup and write uses it. collect and addWatchFace hand
 * their blocking work to one background thread, so the jobs run one at a time in the order
 * submitted. Results come back as messages to a handler, which calls the listener for that job.
 * Each listener is a single field, so a new collect or setAddedListener replaces the one before,
 * and after clearListeners later results are dropped.
 */
package com.torsazo.ticwear.appstore.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.ApiClient;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.DataItem;
import com.torsazo.android.wearable.DataItemBuffer;
import com.torsazo.android.wearable.DataMap;
import com.torsazo.android.wearable.DataMapItem;
import com.torsazo.android.wearable.PutDataMapRequest;
import com.torsazo.android.wearable.Wearable;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.list.WearItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class WatchFaceManager implements ApiClient.ConnectionCallbacks, ApiClient.OnConnectionFailedListener {
    private static WatchFaceManager instance;
    private ExecutorService executor;
    private ApiClient apiClient;
    private String localNodeId;
    private OnWatchFaceInstalledListener addedListener;
    private OnCollectedListener collectedListener;

    /**
     * Created in the constructor with no Looper argument, so it delivers messages on the Looper of
     * the thread that first calls getInstance.
     */
    private WatchFaceHandler handler;

    /**
     * Holds the manager weakly, so a message that arrives after the manager is gone is dropped.
     * Message 1 carries the collected list and message 2 the item just written; for message 2 the
     * item is marked installed before the listener is called.
     */
    private static class WatchFaceHandler extends Handler {
        private final WeakReference<WatchFaceManager> managerRef;

        WatchFaceHandler(WatchFaceManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            WatchFaceManager manager = this.managerRef.get();
            if (manager == null) {
                return;
            }
            if (msg.what == 1) {
                if (manager.collectedListener != null) {
                    manager.collectedListener.onCollected((List) msg.obj);
                }
            } else if (msg.what == 2) {
                if (manager.addedListener != null) {
                    ListItem listItem = (ListItem) msg.obj;
                    // The status is set only when an added listener is present; with no listener,
                    // the item keeps its earlier status.
                    listItem.app.mAppStatus = AppItem.APP_STATUS_INSTALLED;
                    manager.addedListener.onInstalled(listItem);
                }
            }
        }
    }

    public interface OnCollectedListener {
        void onCollected(List<WearItem> watchFaceList);
    }

    public interface OnWatchFaceInstalledListener {
        void onInstalled(ListItem listItem);
    }

    private WatchFaceManager() {
        // One thread serves all jobs. The counter only numbers the thread names, so the first
        // thread is "WatchFace #1".
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "WatchFace #" + this.threadCount.getAndIncrement());
            }
        });
        this.handler = new WatchFaceHandler(this);
    }

    /**
     * Each call builds and connects a new client and replaces the field.
     */
    public void connect() {
        this.apiClient = new ApiClient.Builder(AppStoreApplication.getInstance())
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        this.apiClient.connect();
    }

    public ApiClient getClient() {
        return this.apiClient;
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    public static synchronized WatchFaceManager getInstance() {
        if (instance == null) {
            instance = new WatchFaceManager();
        }
        return instance;
    }

    /**
     * Blocks the calling thread until the node lookup completes; only collectWatchFaces calls it,
     * on the worker thread.
     */
    private String getLocalNodeId() {
        return Wearable.NodeApi.getLocalNode(this.apiClient).await().getNode().getId();
    }

    public void collect(OnCollectedListener listener) {
        this.collectedListener = listener;
        this.executor.execute(() -> collectWatchFaces());
    }

    public void setAddedListener(OnWatchFaceInstalledListener listener) {
        this.addedListener = listener;
    }

    public void clearListeners() {
        this.addedListener = null;
        this.collectedListener = null;
    }

    /**
     * Runs on the worker thread. Keeps only the items whose URI authority equals this device's
     * node id and whose URI passes isWatchFaceUri, and builds each of them; items that
     * buildWatchFace rejects are skipped. The list, which may be empty, is then sent as message 1.
     */
    private void collectWatchFaces() {
        DataItemBuffer dataItems = Wearable.DataApi.getDataItems(this.apiClient).await();
        // The node id is looked up once and cached for later collects.
        if (this.localNodeId == null) {
            this.localNodeId = getLocalNodeId();
        }
        List<WearItem> list = new ArrayList();
        Iterator it = dataItems.iterator();
        while (it.hasNext()) {
            DataItem dataItem = (DataItem) it.next();
            if (dataItem != null) {
                Logger.debug("SystemAppManager", this.localNodeId + ", " + dataItem.getUri());
            }
            if (!(dataItem == null || this.localNodeId == null || !this.localNodeId.equals(dataItem.getUri().getAuthority()) || !isWatchFaceUri(dataItem))) {
                WearItem watchFace = buildWatchFace(dataItem);
                if (watchFace != null) {
                    list.add(watchFace);
                }
            }
        }
        Message message = Message.obtain();
        message.obj = list;
        message.what = 1;
        this.handler.sendMessage(message);
    }

    /**
     * Returns null when the package or activity is empty, when the package is not the one
     * isWatchFacePackage accepts, or when visibility is not 8. Otherwise the result holds the
     * package in path, the activity in nodeName, the display name in mimeType, the source item in
     * node and the preview in asset. installWatchFace later reads its data back from node.
     */
    private WearItem buildWatchFace(DataItem dataItem) {
        DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
        String packageName = dataMap.getString("KEY_WATCH_FACE_PACKAGE");
        String activityName = dataMap.getString("KEY_WATCH_FACE_ACTIVITY");
        String displayedName = dataMap.getString("KEY_WATCH_FACE_DISPLAYED_NAME");
        int visibility = dataMap.getInt("KEY_WATCH_FACE_VISIBILITY");
        Asset preview = dataMap.getAsset("KEY_WATCH_FACE_PREVIEW");
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(activityName)) {
            return null;
        }
        // only hidden watch faces of the built-in package can be added
        if (!isWatchFacePackage(packageName) || 8 != visibility) {
            return null;
        }
        WearItem wearItem = new WearItem();
        wearItem.app.mAppStatus = AppItem.APP_STATUS_NON;
        wearItem.node = dataItem;
        wearItem.path = packageName;
        wearItem.nodeName = activityName;
        wearItem.mimeType = displayedName;
        wearItem.asset = preview;
        return wearItem;
    }

    private boolean isWatchFacePackage(String packageName) {
        return "com.torsazo.ticwear.watchface".equals(packageName);
    }

    /**
     * Only queues the write; the listener learns of it when message 2 arrives.
     */
    public synchronized void addWatchFace(WearItem wearItem) {
        this.executor.execute(() -> installWatchFace(wearItem));
    }

    /**
     * Copies every entry of the stored map into an urgent request at the path from buildPath, then
     * sets visibility to 0 and position to Integer.MAX_VALUE; putAll comes first so these two
     * values win. Message 2 is sent as soon as the put is issued, without waiting for its result.
     */
    private void installWatchFace(WearItem wearItem) {
        DataMap dataMap = DataMapItem.fromDataItem(wearItem.node).getDataMap();
        String packageName = dataMap.getString("KEY_WATCH_FACE_PACKAGE");
        PutDataMapRequest putRequest = PutDataMapRequest.create(buildPath(packageName, dataMap.getString("KEY_WATCH_FACE_ACTIVITY")));
        putRequest.setUrgent();
        putRequest.getDataMap().putAll(dataMap);
        putRequest.getDataMap().putInt("KEY_WATCH_FACE_VISIBILITY", 0);
        putRequest.getDataMap().putInt("KEY_WATCH_FACE_POSITION", Integer.MAX_VALUE);
        Wearable.DataApi.putDataItem(this.apiClient, putRequest.asPutDataRequest());
        Message message = Message.obtain();
        message.obj = wearItem;
        message.what = 2;
        this.handler.sendMessage(message);
    }

    private static String buildPath(String packageName, String activityName) {
        return com.torsazo.wear.f.g.a("watch_face", "/" + packageName + "/" + activityName);
    }

    private static boolean isWatchFaceUri(DataItem dataItem) {
        return com.torsazo.wear.f.g.a(dataItem.getUri(), "watch_face");
    }
}
