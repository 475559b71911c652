package com.elmetor.analytics.api;

import android.content.Context;

import com.elmetor.analytics.api.trackers.EventTracker;
import com.elmetor.analytics.api.trackers.ScreenTracker;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.broadcast.Broadcaster;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.sink.TelemetrySinkManager;

/**
 * Entry point of the analytics library: initialize it from a configuration, then track events and
 * screens, each sent to the configured sinks when its tracker is finished.
 */
public class Track {

    static {
        // Until initialize builds the configured sinks, finished trackers go to no sink.
        AnalyticsContext.getContext().setBroadcaster(new Broadcaster(new TelemetrySinkManager(null, null, null)));
    }

    public static void initialize(Context context, IConfigurationManager configuration) throws InitializationException {
        AnalyticsContext.getContext().initialize(context, configuration);
    }

    public static EventTracker event(String eventId) {
        return new EventTracker(eventId);
    }

    public static ScreenTracker screen(String screenName) {
        return new ScreenTracker(screenName);
    }
}
