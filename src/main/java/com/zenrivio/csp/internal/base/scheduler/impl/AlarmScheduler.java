/*
 * Sets and clears a one-shot AlarmManager alarm that broadcasts to CspScheduledTaskManager after a
 * delay given in seconds. schedule and cancel both build their PendingIntent from the static
 * intent returned by getIntent, with the same action and request code 0. That is how cancel
 * matches the alarm that schedule set. The intent can be replaced through setIntent before either
 * call.
 */
package com.zenrivio.csp.internal.base.scheduler.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.CspScheduledTaskManager;

class AlarmScheduler implements Scheduler {
	private final String tag = AlarmScheduler.class.getSimpleName();

	/**
	 * Shared by every instance, so an intent passed to setIntent is used by all later schedule and
	 * cancel calls. Both of those calls overwrite its action.
	 */
	private static Intent cachedIntent = null;

	public static void setIntent(Intent intent) {
	    AlarmScheduler.cachedIntent = intent;
    }

	AlarmScheduler() {}

	@Override
	public void schedule(Context context, long schedTime) {
		//convert time in seconds to milliseconds
		long schedTimeMs = schedTime * 1000;

		Intent intent = getIntent(context);
		intent.setAction("com.zenrivio.csp.intent.action.SCHEDULER");
		// Request code 0 and the fixed action give the same PendingIntent on every call.
		// FLAG_UPDATE_CURRENT refreshes its extras from the current intent, and setting an alarm
		// with it again replaces any earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (pendingIntent != null) {
            try {
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Fires at wall-clock now plus the delay and wakes the device; for schedTime 300
                // the alarm is 300000 ms from now.
                alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + schedTimeMs, pendingIntent);
                LogHub.info(tag, "RTC_WAKEUP: Scheduler will come back in " + String.valueOf(schedTime) + " secondsfor next task ");
            } catch (SecurityException security_exception) {
                LogHub.error(tag,"RTC_WAKEUP: SecurityException occurred while initializing AlarmManager with message: " + security_exception.getMessage());
                LogHub.error(tag, "Trying to schedule again with RTC");
                // After a SecurityException the same alarm is retried with RTC, which fires at the
                // same time but does not wake the device; if that also fails, only an error is
                // logged.
                try {
                    AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarm.set(AlarmManager.RTC, System.currentTimeMillis() + schedTimeMs, pendingIntent);
                    LogHub.info(tag, "RTC: Scheduler will come back in " + String.valueOf(schedTime) + " secondsfor next task ");
                }catch (SecurityException security_exception1) {
                    LogHub.error(tag,"RTC: SecurityException occurred while initializing AlarmManager with message: " + security_exception1.getMessage());
                }
            } catch (Exception exception) {
                LogHub.error(tag,"Exception occurred while initializing AlarmManager with message: " + exception.getMessage());
            }
        }
	}

	public Intent getIntent(Context context) {
	    // Created lazily on first use, targeting CspScheduledTaskManager, unless setIntent
	    // supplied one earlier.
	    if (cachedIntent == null) {
	        cachedIntent = new Intent(context, CspScheduledTaskManager.class);
        }

        return cachedIntent;
	}

	public void cancel(Context context) {
		Intent intent = getIntent(context);
		intent.setAction("com.zenrivio.csp.intent.action.SCHEDULER");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (pendingIntent != null) {
            try {
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarm.cancel(pendingIntent);
            } catch (SecurityException security_exception) {
                LogHub.error(tag,"SecurityException occurred while cancelling AlarmManager with message: " + security_exception.getMessage());
            } catch (Exception exception) {
                LogHub.error(tag,"SecurityException occurred while initializing AlarmManager with message: " + exception.getMessage());
            }
        }

        LogHub.info(tag,"Scheduler cancelled");
	}
}
