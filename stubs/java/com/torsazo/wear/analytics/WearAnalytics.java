// Stand-in for the maker wear SDK's WearAnalytics: an event sink that adds the device description to every event.
package com.torsazo.wear.analytics;

import android.content.Context;

import com.torsazo.track.Properties;
import com.torsazo.track.PropertyMap;
import com.torsazo.track.sender.DefaultEventSink;

public abstract class WearAnalytics extends DefaultEventSink {
    private final Context context;

    public WearAnalytics(Context context) {
        this.context = context;
    }

    @Override
    public void send(String event, Properties properties) {
        PropertyMap dimensions = new PropertyMap();
        addCommonProperties(dimensions);
        setDeviceInfo(getDeviceId(context), null);
        setDimensions(dimensions);
        super.send(event, properties);
    }

    public void addCommonProperties(PropertyMap commonProperties) {
        DeviceInfo info = getDeviceInfo(context);
        commonProperties.putProperty("platform", getPlatform());
        commonProperties.putProperty("model", info.model);
        commonProperties.putProperty("build_variant", info.buildVariant);
        commonProperties.putProperty("connection_state", info.connectionState);
        commonProperties.putProperty("device_type", info.deviceType);
    }

    protected abstract String getDeviceId(Context context);

    protected abstract DeviceInfo getDeviceInfo(Context context);

    protected abstract String getPlatform();

    protected abstract ExtraInfo getExtraInfo(Context context);

    public static class DeviceInfo {
        public String deviceId;
        public String model;
        public String buildVariant;
        public int connectionState;
        public int deviceType;
    }

    public static class ExtraInfo {
    }
}
