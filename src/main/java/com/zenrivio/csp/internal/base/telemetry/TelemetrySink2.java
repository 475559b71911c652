package com.zenrivio.csp.internal.base.telemetry;

/**
 * Contract for a destination that accepts an EventBatch, flushes what it holds to its store and
 * uploads the store.
 */
public interface TelemetrySink2 {

    boolean send(EventBatch batch);

    boolean flushToStore();

    boolean upload();
}
