/*
 * Wraps each tracked event in an envelope with SDK, time, app and device fields, serializes it to
 * JSON and hands the string to a PayloadDispatcher. The setters fill the shared fields that every
 * later send reads. Until setDispatcher is called, events are dropped with a debug log.
 */
package com.torsazo.track.sender;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.track.EventSink;
import com.torsazo.track.JsonSerializer;
import com.torsazo.track.Properties;
import com.torsazo.track.PropertyMap;
import com.torsazo.track.queue.PayloadDispatcher;

import java.io.IOException;
import java.util.TimeZone;

public class DefaultEventSink implements EventSink {
    private PayloadDispatcher dispatcher;
    private String productType;
    private String appKey;
    private String deviceId;
    private PropertyMap otherId;
    private PropertyMap location;
    private PropertyMap dimensions;

    /**
     * product_type, appkey and device_id are always written, as null when unset, while other_id,
     * location and dimensions appear only when set. The timezone is whole hours truncated toward
     * zero, so a +5:30 offset of 19,800,000 ms gives 5. A serialization failure is logged and the
     * event is lost.
     */
    @Override
    public void send(String event, Properties properties) {
        if (dispatcher == null) {
            Logger.debug("LogSDK", "No dispatcher, skip %s", event);
            return;
        }
        PropertyMap payload = new PropertyMap();
        payload.putProperty("sdk_version", "1.0.1");
        payload.putProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        // Raw offset of the default time zone in hours
        payload.putProperty("timezone", TimeZone.getDefault().getRawOffset()/3600000);

        payload.putProperty("product_type", productType);
        payload.putProperty("appkey", appKey);
        payload.putProperty("device_id", deviceId);
        if (otherId != null) {
            payload.putProperty("other_id", otherId);
        }
        if (location != null) {
            payload.putProperty("location", location);
        }
        if (dimensions != null) {
            payload.putProperty("dimensions", dimensions);
        }

        payload.putProperty("event", event);
        payload.putProperty("properties", properties);
        try {
            String payloadJson = JsonSerializer.INSTANCE.serialize(payload);
            dispatcher.enqueue(payloadJson);
        } catch (IOException e) {
            Logger.info("LogSDK", "Can't serialize options map %s", e, payload);
        }
    }

    /**
     * Passing null makes later sends drop their events again.
     */
    public void setDispatcher(PayloadDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setAppInfo(String productType, String appKey) {
        this.productType = productType;
        this.appKey = appKey;
    }

    public void setDeviceInfo(String deviceId, PropertyMap otherId) {
        this.deviceId = deviceId;
        this.otherId = otherId;
    }

    public void setDimensions(PropertyMap dimensions) {
        this.dimensions = dimensions;
    }
}
