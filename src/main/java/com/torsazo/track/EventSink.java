/*
 * Receives a named event with its properties for delivery.
 */
package com.torsazo.track;

public interface EventSink {
    void send(String event, Properties properties);
}
