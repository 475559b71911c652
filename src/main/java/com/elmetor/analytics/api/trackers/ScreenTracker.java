package com.elmetor.analytics.api.trackers;

/**
 * A screen view: the screen's name, then feature, trigger and labels.
 */
public class ScreenTracker extends AnalyticsTracker<ScreenTracker> {

    public ScreenTracker(String screenName) {
        add(SCREEN_NAME, screenName);
    }
}
