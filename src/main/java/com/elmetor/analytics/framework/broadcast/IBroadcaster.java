package com.elmetor.analytics.framework.broadcast;

/**
 * Hands a finished tracking item to the sinks.
 */
public interface IBroadcaster {

    void broadcast(ITrackingItem trackingItem);
}
