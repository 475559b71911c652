package com.elmetor.analytics.api.trackers;

/**
 * An event: its unique id, then category, action, labels, screen, trigger and feature.
 */
public class EventTracker extends AnalyticsTracker {

    public EventTracker(String eventId) {
        add("Event.UniqueId", eventId);
    }

    public EventTracker category(String category) {
        add("Event.Category", category);
        return this;
    }

    public EventTracker action(String action) {
        add("Event.Action", action);
        return this;
    }

    public EventTracker label(String label) {
        add(LABEL, label);
        return this;
    }

    public EventTracker label1(String label) {
        add(LABEL + 1, label);
        return this;
    }

    public EventTracker label2(String label) {
        add(LABEL + 2, label);
        return this;
    }

    public EventTracker label3(String label) {
        add(LABEL + 3, label);
        return this;
    }

    public EventTracker label4(String label) {
        add(LABEL + 4, label);
        return this;
    }

    public EventTracker label5(String label) {
        add(LABEL + 5, label);
        return this;
    }

    public EventTracker screen(String screenName) {
        add(SCREEN_NAME, screenName);
        return this;
    }

    public EventTracker trigger(String trigger) {
        add(TRIGGER, trigger);
        return this;
    }

    public EventTracker feature(String feature) {
        add(FEATURE, feature);
        return this;
    }
}
