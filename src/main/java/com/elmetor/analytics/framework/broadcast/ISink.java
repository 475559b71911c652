package com.elmetor.analytics.framework.broadcast;

import java.util.Map;

/**
 * A destination of tracked items and user attributes. Both send methods return false when the
 * sink does not accept the data.
 */
public interface ISink {

    String getName();

    boolean send(ITrackingItem trackingItem);

    boolean sendUserAttribute(Map<String, String> data);
}
