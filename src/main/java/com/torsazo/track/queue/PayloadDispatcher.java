package com.torsazo.track.queue;

public interface PayloadDispatcher {
    void enqueue(String payload);
}
