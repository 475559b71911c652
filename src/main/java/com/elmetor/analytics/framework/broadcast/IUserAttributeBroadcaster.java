package com.elmetor.analytics.framework.broadcast;

import java.util.Map;

/**
 * Hands a batch of user attributes to the sinks.
 */
public interface IUserAttributeBroadcaster {

    void broadcast(Map<String, String> userAttributes);
}
