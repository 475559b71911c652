/*
 * Fans one batch of user attributes out to the manager's sinks in the manager's list order,
 * handing the same map to each sink.
 */
package com.elmetor.analytics.framework.broadcast;

import com.elmetor.analytics.framework.sink.TelemetrySinkManager;

import java.util.Map;

/**
 * Sends each batch of user attributes to every sink of the manager.
 */
public class UserAttributeBroadcaster implements IUserAttributeBroadcaster {

    private final TelemetrySinkManager mTelemetrySinkManager;

    public UserAttributeBroadcaster(TelemetrySinkManager telemetrySinkManager) {
        mTelemetrySinkManager = telemetrySinkManager;
    }

    @Override
    public void broadcast(Map<String, String> userAttributes) {
        // Each sink's boolean result is ignored, so a sink that declines the batch does not stop
        // the others.
        for (ISink sink : mTelemetrySinkManager.getSinks()) {
            sink.sendUserAttribute(userAttributes);
        }
    }
}
