package com.torsazo.android.common.internal.convert;

/**
 * Marker interface implemented by API proxies.
 */
public interface ClientMarker {
}
