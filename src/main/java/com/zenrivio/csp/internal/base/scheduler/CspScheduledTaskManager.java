/*
 * Receives the scheduler broadcast and runs the next scheduled task. Below Android O it passes the
 * intent to the SchedulerManager singleton and starts CSPClientService. On O or later it logs the
 * alarm-based attempt as an event, cancels scheduled tasks and schedules again through the
 * scheduler that SchedulerManager supplies.
 */
package com.zenrivio.csp.internal.base.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.impl.SchedulerManager;
import com.zenrivio.csp.service2.CSPClientService;

import java.util.HashMap;

public class CspScheduledTaskManager extends BroadcastReceiver {
    private static final String TAG = "CspScheduledTaskManager";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Only the exact SCHEDULER action is handled; null intents and other actions are ignored.
        if(intent != null && intent.getAction() != null && intent.getAction().compareTo("com.zenrivio.csp.intent.action.SCHEDULER") == 0) {
            LogHub.info(TAG, "execute next task if any");
            // startService from the background is limited from Android O onward, and this branch
            // keeps that call to older versions.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                SchedulerManager.getInstance(null).setIntent(intent);
                ctx.startService(new Intent(ctx,CSPClientService.class));
            } else {

            CloudEventLogger.getInstance(ctx).logException(TAG,"Attempt was made to use AlarmManager on Android "+Build.VERSION.SDK_INT+" . Trying to get a scheduler from cspSchedulerFactory and schedule again.");
            SchedulerManager.cancelScheduledTasks(ctx);
            SchedulerManager.getInstance(new HashMap<String, String>()).getScheduler().schedule(ctx, 10L);

            }

        }
    }
}
