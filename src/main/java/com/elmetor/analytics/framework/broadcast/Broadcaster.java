package com.elmetor.analytics.framework.broadcast;

import com.elmetor.analytics.framework.sink.TelemetrySinkManager;

/**
 * Sends each item to every sink of the manager; each sink applies its own filter.
 */
public class Broadcaster implements IBroadcaster {

    private final TelemetrySinkManager mTelemetrySinkManager;

    public Broadcaster(TelemetrySinkManager telemetrySinkManager) {
        mTelemetrySinkManager = telemetrySinkManager;
    }

    @Override
    public void broadcast(ITrackingItem trackingItem) {
        for (ISink sink : mTelemetrySinkManager.getSinks()) {
            sink.send(trackingItem);
        }
    }
}
