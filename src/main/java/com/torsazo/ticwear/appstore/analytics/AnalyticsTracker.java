/*
 * Supplies the app's analytics backend: a single WearAnalytics instance, bound to the application
 * context, sends events through a buffered dispatcher. It answers the base class's hooks for
 * common properties, device id, device info, platform and extra info.
 */
package com.torsazo.ticwear.appstore.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.torsazo.android.common.utils.AppVersionUtils;
import com.torsazo.track.PropertyMap;
import com.torsazo.track.upload.DefaultPayloadWriterFactory;
import com.torsazo.track.queue.BufferedDispatcher;
import com.torsazo.track.upload.LogUploader;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.wear.analytics.WearAnalytics;
import com.torsazo.wear.common.device.WearDevice;
import com.torsazo.wear.common.state.ConnectionState;
import com.torsazo.wear.util.WearUtils;

public class AnalyticsTracker extends WearAnalytics {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance. Only the application context is kept, so no Activity is held.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile AnalyticsTracker instance;

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass, but a null context is rejected every time.
     */
    public static AnalyticsTracker getInstance(
            Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker(
                            context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private AnalyticsTracker(Context context) {
        super(context);
        DefaultPayloadWriterFactory writerFactory = new DefaultPayloadWriterFactory(context);
        // Events go to a buffered dispatcher created from the upload executor, the writer factory
        // built just above, and the log name and limits given here.
        setDispatcher(BufferedDispatcher
                .create(context, new LogUploader.UploadExecutor(), "torsazo_log", writerFactory,
                        600000L, 20));
        setAppInfo("Ticapps", context.getPackageName());
    }

    @Override
    public void addCommonProperties(PropertyMap commonProperties) {
        commonProperties.putProperty("sys_build_type", Build.TYPE);
        commonProperties.putProperty("app_version_code", AppVersionUtils.getVersionCode());
        commonProperties.putProperty("app_version_name", AppVersionUtils.getVersionName());
        super.addCommonProperties(commonProperties);
    }

    @Override
    protected String getDeviceId(Context context) {
        return AppUtil.getDeviceId(context);
    }

    @Override
    protected DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.deviceId = getDeviceId(context);
        info.model = WearUtils.getModel(context);
        // Build variant is fixed to release here, even when sys_build_type in the common
        // properties reports another Build.TYPE.
        info.buildVariant = "release";
        info.connectionState = ConnectionState.getState();
        info.deviceType = WearDevice.getType(context);
        return info;
    }

    @Override
    protected String getPlatform() {
        return "watch";
    }

    @Override
    protected ExtraInfo getExtraInfo(Context context) {
        // Supplies no extra info to the base class.
        return null;
    }
}
