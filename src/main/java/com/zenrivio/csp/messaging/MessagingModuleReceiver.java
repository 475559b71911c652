/*
 * Restarts the messaging module on a worker thread when a broadcast addressed to this app arrives.
 * It re-runs MessagingModule onConnected, which registers tasks and initializes channels, and then
 * initializes the TaskScheduler.
 */
package com.zenrivio.csp.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.internal.base.executor.WorkerExecutor;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;

public class MessagingModuleReceiver extends BroadcastReceiver{

	private static final String LOG_TAG = MessagingModuleReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, Intent intent) {
		LogHub.info(LOG_TAG, "Broadcast Received.");
		if((null == context) || (null == context.getPackageName()) || (null == intent) || (null == intent.getComponent()) || (null == intent.getComponent().getPackageName())){
			return;
		}

		// Broadcasts whose target component belongs to another package are ignored.
		if (context.getPackageName().equals(intent.getComponent().getPackageName())) {

			WorkerExecutor.execute(new Runnable() {
				@Override
				public void run() {

					try {
						LogHub.debug(LOG_TAG, "before executing");
						MessagingModule.coreModule.onConnected(context.getApplicationContext());
						TaskScheduler.getInstance(context.getApplicationContext()).initialize(context.getApplicationContext());
						LogHub.debug(LOG_TAG, "after executing");

					} catch (Exception e) {
						LogHub.error(LOG_TAG, e.getMessage());
					}
				}
			});
		}
	}
}
