package com.zenrivio.csp.internal.base.telemetry;

/**
 * Contract for a destination that accepts an EventBatch and reports readiness and enablement.
 */
public interface TelemetrySink2 {

    boolean send(EventBatch batch);

    boolean isReady();

    boolean isEnabled();
}
