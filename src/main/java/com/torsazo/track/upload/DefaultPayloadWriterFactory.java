/*
 * Builds HTTP writers that take their retry count from the `retryTimes` metadata entry and their
 * upload host from a system property.
 */
package com.torsazo.track.upload;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

public class DefaultPayloadWriterFactory extends PayloadWriterFactory {

    public DefaultPayloadWriterFactory(Context context) {
        super(context);
    }

    @Override
    public PayloadWriter create(Map<String, String> metadata) throws IOException {
        int retry = 0;
        try {
            // A null metadata map also throws inside this try, so it too gives a retry count of 0.
            retry = Integer.parseInt(metadata.get("retryTimes"));
        } catch (Exception ignore) {
            // keep 0 when the value is missing or not a number
        }
        return new HttpPayloadWriter(retry) {
            @Override
            protected String getUploadUrl() {
                // Read on every upload, so changing the appstore.server property changes the host
                // for later batches; /log is always appended.
                return System.getProperty("appstore.server", "https://log-upload.example") + "/log";
            }
        };
    }
}
