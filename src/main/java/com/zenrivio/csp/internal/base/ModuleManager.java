/*
 * Registers the core's periodic tasks with TaskScheduler and runs the first context data
 * collection at once. CspCore.start sets the telemetry flag before it calls startModules, so the
 * two instrumentation tasks are added only when that flag is on. The class can also restart the
 * scheduler and send explicit broadcasts to module receivers whose class names are kept in
 * PropertyStore. The context is static and comes from the first getInstance call.
 */
package com.zenrivio.csp.internal.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.internal.base.analytics.DAUploadTask;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentTask;
import com.zenrivio.csp.internal.base.collect.policy.ContextDataCollectionTask;
import com.zenrivio.csp.internal.base.collect.policy.EnrollmentDataUploadTask;
import com.zenrivio.csp.internal.base.device.PreferenceStore;
import com.zenrivio.csp.internal.base.executor.WorkerExecutor;
import com.zenrivio.csp.internal.base.instrumentation.InstrumentationSyncTask;
import com.zenrivio.csp.internal.base.instrumentation.InstrumentationUploadTask;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyRefreshTask;
import com.zenrivio.csp.internal.base.custompolicy.CustomPolicyRefreshTask;
import com.zenrivio.csp.internal.base.scheduler.PropertyStore;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;

import java.util.ArrayList;

/**
 * Manages all modules registered with the core
 */
public class ModuleManager {

    private static String logTag = "d";
    private static Context context;
    private static volatile ModuleManager instance;


    private ModuleManager(Context appContext) {
        context = appContext;
    }

    /**
     * Double-checked singleton; a context passed after the first call is ignored.
     */
    public static ModuleManager getInstance(Context appContext) {
        if (instance == null) {
            synchronized (ModuleManager.class) {
                if (instance == null) {
                    instance = new ModuleManager(appContext);
                }
            }
        }
        return instance;
    }

    /**
     * Always returns true; it does not report whether the scheduler accepted any task.
     */
    public boolean startModules() {

        TaskScheduler scheduler = TaskScheduler.getInstance(context);

        scheduler.addTask(new DAUploadTask(context));
        scheduler.addTask(new EnrollmentTask(context));
        scheduler.addTask(new EnrollmentDataUploadTask(context));
        scheduler.addTask(new PolicyRefreshTask(context));
        scheduler.addTask(new CustomPolicyRefreshTask(context));

        //Initialize if instrumentation is enabled
        if (CspCore.isTelemetryEnabled()) {
            scheduler.addTask(new InstrumentationUploadTask(context));
            scheduler.addTask(new InstrumentationSyncTask(context));
        }

        // One instance serves both the immediate run below and the scheduled task added
        // afterwards.
        ContextDataCollectionTask contextDataTask = new ContextDataCollectionTask(context);
        // run the first context data collection right away
        if (PreferenceStore.isFirstDataCollection(context)) {
            // The immediate run is queued on a worker thread, and the first-collection flag is set
            // right after queuing, before the task has run, so a first run that fails is not
            // repeated through this path.
            WorkerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    contextDataTask.execute();
                }
            });
            //Put the flag
            PreferenceStore.markFirstDataCollection(context);
        }

        scheduler.addTask(contextDataTask);

        scheduler.registerDefaultServices();


        return true;
    }

    public void restartScheduler() {
        // Re-initializes the existing TaskScheduler instance with the stored context rather than
        // creating a new one.
        TaskScheduler.getInstance(context).initialize(context);
    }

    public void sendModuleInitBroadcasts() {
        PropertyStore propertyStore = new PropertyStore(context);
        ArrayList<String> receivers = propertyStore.getAllValues();
        if ((receivers != null) && (!receivers.isEmpty())) {
            for (String r : receivers) {
                // Each receiver is tried on its own: a failure is logged and the loop moves on to
                // the next name.
                try {
                    LogHub.debug(logTag, "Send Module Recievers to call init tasks of module :" + r);
                    Intent eventIntent = new Intent();
                    // The stored value is used as a class name inside this app's own package,
                    // which makes the broadcast explicit.
                    eventIntent.setComponent(new ComponentName(context.getPackageName(), r));
                    context.sendBroadcast(eventIntent);
                } catch (Exception e) {
                    LogHub.error(logTag, e.getMessage());
                }
            }
        }
    }
}
