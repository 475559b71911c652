package com.zenrivio.csp.internal.base.scheduler.impl;

import android.content.Context;

/**
 * Arranges the next run of the task queue, schedTime seconds from now (AlarmScheduler,
 * JobBasedScheduler).
 */
public interface Scheduler {
	void schedule(Context context, long schedTime);
}
