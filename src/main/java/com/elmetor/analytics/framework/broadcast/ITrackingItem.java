package com.elmetor.analytics.framework.broadcast;

import java.util.Map;

/**
 * An item handed to the sinks: its attribute keys and values.
 */
public interface ITrackingItem {

    Map<String, String> getData();
}
