/*
 * Runs as a scheduled task that asks the telemetry store to upload its data and tells the
 * scheduler, through getInterval, when to run again. execute resets the delay to -1, so the next
 * getInterval ignores the stored delay. It uses the instrumentation upload frequency from the
 * policy fetched through a PolicyClient, falling back to Config.heartbeatIntervalSeconds. The
 * PolicyClient and the store come from protected methods that a subclass can override.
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
import com.zenrivio.csp.internal.common.Config;

public class InstrumentationUploadTask extends ScheduledTask {

    private static final String TAG = "b";
    private Context context = null;

    public InstrumentationUploadTask(Context context){
        super();
        this.context = context;
    }

    @Override
    public TaskStatus execute() {
        LogHub.info(TAG,"Executing CMcInstrumentationDataUploadTask Task");
        // Resetting here makes the following getInterval consult the policy rather than a delay
        // set earlier.
        setDelay(-1);
        TelemetrySink2 instrumentationSource= getCoreInstance();
        // If there is no store, the upload is skipped and success is still returned.
        if(instrumentationSource!= null)
            instrumentationSource.upload();
        return TaskStatus.TaskSucceeded;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.INSTRUMENTATION_TASK;
    }

    @Override
    public long getInterval() {
        long freqInSec = getDelay();
        // A delay of zero or more is returned unchanged, including zero.
        if (freqInSec >= 0) {
            LogHub.info(TAG, "Returning frequency as :" + freqInSec);
            return freqInSec;
        }

        // Use the policy's frequency when positive, else the configured default
        PolicyClient mPolicyDataRepository = createRepository();
        PolicyResult policyResult = mPolicyDataRepository.getSerializedPolicy(
                "00000000-0000-0000-0000-000000000000", CacheMode.cacheThenDefault);
        // For example, a policy upload frequency of 300 gives 300. A value of 0 or below, or a
        // null result, policy or settings, leaves the configured default.
        freqInSec = Config.heartbeatIntervalSeconds * 1;
        if(policyResult != null && policyResult.getPolicy() != null
                && policyResult.getPolicy().getSettings() != null
                && policyResult.getPolicy().getSettings().getInstrumentationUploadFrequency()>0){
            freqInSec=policyResult.getPolicy().getSettings().getInstrumentationUploadFrequency();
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
        return "InstrumentationDataUploadTask";
    }
}
