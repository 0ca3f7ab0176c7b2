/*
 * Base for factories that build a PayloadWriter from per-upload metadata. It keeps the context so
 * that callers can ask whether the network is available.
 */
package com.torsazo.track.upload;

import android.content.Context;

import com.torsazo.android.common.utils.NetworkUtils;

import java.io.IOException;
import java.util.Map;

public abstract class PayloadWriterFactory {

    protected Context context;

    public PayloadWriterFactory(Context context) {
        this.context = context;
    }

    public abstract PayloadWriter create(final Map<String, String> metadata) throws IOException;

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(context);
    }

}
