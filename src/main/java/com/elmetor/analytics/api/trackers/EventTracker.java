package com.elmetor.analytics.api.trackers;

/**
 * An event: its unique id, then category, action, labels, screen, trigger and feature.
 */
public class EventTracker extends AnalyticsTracker<EventTracker> {

    public EventTracker(String eventId) {
        add("Event.UniqueId", eventId);
    }

    public EventTracker category(String category) {
        return set("Event.Category", category);
    }

    public EventTracker action(String action) {
        return set("Event.Action", action);
    }

    public EventTracker label(String label) {
        return set("Event.Label", label);
    }

    public EventTracker screen(String screenName) {
        return set(SCREEN_NAME, screenName);
    }
}
