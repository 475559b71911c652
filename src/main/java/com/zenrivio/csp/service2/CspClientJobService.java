/*
 * The JobScheduler version of CSPClientService's pass: initialize, module broadcasts, then the
 * next task. The pass runs on WorkerExecutor instead of the main thread and ends with jobFinished.
 * The job asks to be rescheduled unless the pass completes.
 */
package com.zenrivio.csp.service2;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.zenrivio.csp.internal.base.CoreInitializer;
import com.zenrivio.csp.internal.base.ModuleManager;
import com.zenrivio.csp.internal.base.executor.WorkerExecutor;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;

/**
 * Job service
 *
 * @ignore
 */

public class CspClientJobService extends JobService {
    private final String logTag = CspClientJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        LogHub.info(logTag, "execute next task if any");
        WorkerExecutor.execute(new JobFinisherRunnable(jobParameters));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        LogHub.info(logTag, "onStopJob called!");
        return true;
    }

    /**
     * Non-static inner class, so it can call getApplicationContext and jobFinished on the
     * enclosing service.
     */
    class JobFinisherRunnable  implements Runnable  {
        JobParameters jobParameters;

        JobFinisherRunnable(JobParameters  params) {
            this.jobParameters = params;
        }

        @Override
        public void run() {
            // Starts true, so a failed initialize or a caught Exception both end in jobFinished
            // with true, asking for a retry. Only a complete pass sets it to false.
            boolean mustReschedule = true;
            try {
                try {
                    Context appContext = getApplicationContext();
                    CoreInitializer core = CoreInitializer.getInstance(appContext);
                    boolean isInitialisationOK = core.initialize();
                    if (isInitialisationOK) {
                        LogHub.info(logTag, "CspInitialization successful. Proceeding with Send module receivers to init tasks if any");
                        ModuleManager.getInstance(getApplicationContext()).sendModuleInitBroadcasts();
                        LogHub.info(logTag, "initModuleTask done. Going to executeNextTask");
                        TaskScheduler scheduler = TaskScheduler.getInstance(getApplicationContext());
                        scheduler.executeNextTask(getApplicationContext());
                        LogHub.info(logTag, "ExecuteNextTask over. Leaving wake lock from onStartJob by called jobFinished");
                        mustReschedule = false;
                    } else {
                        LogHub.info(logTag, "CspInitialization not successful. Skipping executingNextAvailable task");
                    }
                } catch (Exception e) {
                    LogHub.error(logTag, "Exception in onHandleIntent :" + e.getMessage());
                }
            } catch (Throwable t) {
                // Unexpected errors still finish the job, without rescheduling
                jobFinished(jobParameters, false);
                // Rethrows after finishing the job, so the error still reaches the executor thread
                // while the jobFinished call below is skipped.
                throw t;
            }
            // Reached after a normal pass or a caught Exception, so each run calls jobFinished
            // once.
            jobFinished(jobParameters, mustReschedule);
        }
    }
}
