/*
 * Runs one background pass each time it is started. It initializes the core and, only if that
 * succeeds, sends the module init broadcasts and then runs the next scheduled task. All of this
 * runs on the IntentService worker thread, so the calls finish before the service stops. Any
 * exception is logged and not rethrown.
 */
package com.zenrivio.csp.service2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.internal.base.CoreInitializer;
import com.zenrivio.csp.internal.base.ModuleManager;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;

/**
 *
 * Intent service
 *
 * @ignore
 */

public class CSPClientService extends IntentService {

    private final String logTag = CSPClientService.class.getSimpleName();

    public CSPClientService() {
        super("CSPClientService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context appContext = getApplicationContext();
        try {
            CoreInitializer core = CoreInitializer.getInstance(appContext);
            boolean isInitialisationOK = core.initialize();
            if (isInitialisationOK) {
                LogHub.info(logTag, "CspInitialization successful. Proceeding with Send module receivers to init tasks if any");
                ModuleManager.getInstance(getApplicationContext()).sendModuleInitBroadcasts();
                LogHub.info(logTag, "initModuleTask done. Going to executeNextTask");
                TaskScheduler scheduler = TaskScheduler.getInstance(getApplicationContext());
                scheduler.executeNextTask(getApplicationContext());
                LogHub.info(logTag, "ExecuteNextTask over. Leaving wake lock and " + "ClientService(IntentService) will shut down.");
            } else {
                LogHub.info(logTag, "CspInitialization not successful. Skipping executingNextAvailable task");
            }
        } catch (Exception e) {
            LogHub.error(logTag, "Exception in onHandleIntent :" + e.getMessage());
        }
    }
}
