package com.elmetor.analytics.framework.beatbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.util.List;

/**
 * Heartbeats from the "schedulers" entries: every "interval" seconds an event whose id is the
 * entry's "name" is tracked. The beats stop once a later initialize has replaced this manager.
 */
public class BeatBoxManager {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public BeatBoxManager(Context context, List<IConfiguration> schedulers) {
        for (IConfiguration scheduler : schedulers) {
            String name = scheduler.getValue("name");
            String interval = scheduler.getValue("interval");
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(interval)) {
                schedule(name, Long.parseLong(interval) * 1000);
            }
        }
    }

    private void schedule(final String name, final long intervalMs) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AnalyticsContext.getContext().getBeatBoxManager() == BeatBoxManager.this) {
                    Track.event(name).finish();
                    mHandler.postDelayed(this, intervalMs);
                }
            }
        }, intervalMs);
    }
}
