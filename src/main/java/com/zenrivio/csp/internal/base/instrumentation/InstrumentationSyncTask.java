/*
 * Runs as a scheduled task that asks the telemetry store to flush its data and tells the
 * scheduler, through getInterval, when to run again. execute resets the delay to -1, so
 * getInterval stops returning the stored delay. It then reads the instrumentation sync frequency
 * from the policy fetched through a PolicyClient, with a default of 1800. The PolicyClient and the
 * telemetry store come from protected factory methods that a subclass can override.
 */
package com.zenrivio.csp.internal.base.instrumentation;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.scheduler.TaskStatus;
import com.zenrivio.csp.internal.base.scheduler.TaskType;
import com.zenrivio.csp.internal.base.telemetry.TelemetrySink2;
import com.zenrivio.csp.internal.common.CacheMode;

public class InstrumentationSyncTask extends ScheduledTask {

    private static final String TAG = "a";
    private Context context = null;

    public InstrumentationSyncTask(Context context){
        super();
        this.context = context;
    }

    @Override
    public TaskStatus execute() {
        LogHub.info(TAG,"Executing CspAPIInstruDataSyncTask Task");
        // Without this reset, a non-negative delay set earlier would keep being returned by
        // getInterval instead of the policy value.
        setDelay(-1);
        TelemetrySink2 instrumentationSource= getCoreInstance();
        // If there is no store, the flush is skipped, yet the task still reports success.
        if(instrumentationSource!= null)
            instrumentationSource.flushToStore();
        return TaskStatus.TaskSucceeded;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.INSTRUMENTATION_SYNC_TASK;
    }

    @Override
    public long getInterval() {

        long freqInSec = getDelay();
        // Zero counts as a set delay and is returned unchanged.
        if (freqInSec >= 0) {
            LogHub.info(TAG, "Returning frequency as :" + freqInSec);
            return freqInSec;
        }

        // Use the policy's frequency when positive, else the default
        PolicyClient mPolicyDataRepository = createRepository();
        PolicyResult policyResult = mPolicyDataRepository.getSerializedPolicy(
                "00000000-0000-0000-0000-000000000000", CacheMode.cacheThenDefault);
        // For example, a policy frequency of 600 gives 600. A value of 0, a negative value, or any
        // null link in the policy chain leaves 1800.
        freqInSec = 1800;
        if(policyResult != null && policyResult.getPolicy() != null
                && policyResult.getPolicy().getSettings() != null
                && policyResult.getPolicy().getSettings().getInstrumentationSyncFrequency()>0){
            freqInSec=policyResult.getPolicy().getSettings().getInstrumentationSyncFrequency();
        }
        return freqInSec;
    }

    protected PolicyClient createRepository(){
        return new PolicyClient(context, false, true);
    }

    protected TelemetrySink2 getCoreInstance(){
        return CspCore.getTelemetryStore();
    }

    @Override
    public String getName() {
        return "InstrumentationDataSyncTask";
    }
}
