package com.elmetor.analytics.api.trackers;

/**
 * A screen view: the screen's name, then feature, trigger and labels.
 */
public class ScreenTracker extends AnalyticsTracker {

    public ScreenTracker(String screenName) {
        add(SCREEN_NAME, screenName);
    }

    public ScreenTracker feature(String feature) {
        add(FEATURE, feature);
        return this;
    }

    public ScreenTracker trigger(String trigger) {
        add(TRIGGER, trigger);
        return this;
    }

    public ScreenTracker label1(String label) {
        add(LABEL + 1, label);
        return this;
    }

    public ScreenTracker label2(String label) {
        add(LABEL + 2, label);
        return this;
    }

    public ScreenTracker label3(String label) {
        add(LABEL + 3, label);
        return this;
    }

    public ScreenTracker label4(String label) {
        add(LABEL + 4, label);
        return this;
    }

    public ScreenTracker label5(String label) {
        add(LABEL + 5, label);
        return this;
    }
}
