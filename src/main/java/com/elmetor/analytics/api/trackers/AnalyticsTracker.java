/*
 * Base of the typed trackers: each typed setter goes through set and then add into Tracker, so a
 * value lands in the tracker's attributes under a fixed key. The self-type T lets a chain keep the
 * subclass's own setters, such as EventTracker.category after feature.
 */
package com.elmetor.analytics.api.trackers;

import com.elmetor.analytics.framework.Tracker;

/**
 * A tracker the app fills: the typed setters, which return the tracker itself (T) for chaining,
 * and any other attribute through add.
 */
public abstract class AnalyticsTracker<T extends AnalyticsTracker<T>> extends Tracker {

    protected static final String SCREEN_NAME = "Screen.Name";
    private static final String LABEL = "Event.Label";

    /**
     * Narrows the return to this tracker so add can start a chain, but its static type loses T, so
     * a subclass-only setter cannot follow it without a cast.
     */
    @Override
    public AnalyticsTracker<T> add(String key, String value) {
        super.add(key, value);
        return this;
    }

    /**
     * The unchecked cast holds while each subclass passes itself as T, as EventTracker and
     * ScreenTracker do.
     */
    @SuppressWarnings("unchecked")
    protected T set(String key, String value) {
        add(key, value);
        return (T) this;
    }

    public T feature(String feature) {
        return set("Event.Feature", feature);
    }

    public T trigger(String trigger) {
        return set("Event.Trigger", trigger);
    }

    public T label1(String label) {
        // The number is appended to the key, so label1 writes Event.Label1; EventTracker.label
        // writes the bare Event.Label, which is a separate attribute.
        return set(LABEL + 1, label);
    }

    public T label2(String label) {
        return set(LABEL + 2, label);
    }

    public T label3(String label) {
        return set(LABEL + 3, label);
    }

    public T label4(String label) {
        return set(LABEL + 4, label);
    }

    public T label5(String label) {
        return set(LABEL + 5, label);
    }
}
