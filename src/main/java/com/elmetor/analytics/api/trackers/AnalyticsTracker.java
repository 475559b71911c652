package com.elmetor.analytics.api.trackers;

import com.elmetor.analytics.framework.Tracker;

/**
 * A tracker the app fills: the typed setters of its subclasses and any other attribute through add.
 */
public abstract class AnalyticsTracker extends Tracker {

    protected static final String FEATURE = "Event.Feature";
    protected static final String TRIGGER = "Event.Trigger";
    protected static final String LABEL = "Event.Label";
    protected static final String SCREEN_NAME = "Screen.Name";

    @Override
    public AnalyticsTracker add(String key, String value) {
        super.add(key, value);
        return this;
    }
}
