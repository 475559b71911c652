/*
 * Scheduled task that runs a context enrollment upload through EnrollmentManager.forceSync and
 * decides when it runs next. The scheduler calls getInterval for the wait and execute for the
 * work. A delay set from outside, as EnrollmentManager.rescheduleUpload does, is used once. After
 * that, execute resets it to -1, so later intervals come from the core policy's upload interval.
 * The trigger flag, guarded by a class-level lock, tells the upload why it runs and is cleared
 * only after a successful upload.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import android.content.Context;

import com.zenrivio.csp.internal.base.KeyStore;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.scheduler.TaskStatus;
import com.zenrivio.csp.internal.base.scheduler.TaskType;
import com.zenrivio.csp.internal.common.CacheMode;
import com.zenrivio.csp.internal.common.ServerCallType;

/**
 * scheduled task for context enroll.
 *
 */
public class EnrollmentDataUploadTask extends ScheduledTask {
    private Context context;
    private final static String tag = "k";
    private long manualFrequency;
    private String triggerFlag;

    public EnrollmentDataUploadTask(Context c) {
        this.context = c;
    }

    @Override
    public TaskStatus execute()
    {
        LogHub.info(tag, "CspEnrollmentDataUploadTask::Execute()");
        // Resetting both values to -1 makes the next getInterval take the policy branch, unless a
        // new delay is set before then.
        this.setDelay(-1);
        this.setManualFrequency(-1);
        String trigFlag = getTriggerFlag();
        if(trigFlag == null || trigFlag.isEmpty())
        {
            // With no flag set, the upload is reported as a heartbeat.
            trigFlag = ServerCallType.HEARTBEAT.getValue();
        }
        LogHub.info(tag,"CspEnrollmentDataUploadTask - Execute() : context flag :"+ trigFlag);
        EnrollmentManager manager = new EnrollmentManager(context);
        try
        {
            manager.forceSync(trigFlag);
            setTriggerFlag("");
            return TaskStatus.TaskSucceeded;

        } catch (Exception e) {
            LogHub.error(tag, "Exception in execute() : " + e.getMessage());
            this.setErrorInfo(manager.getLastError());
            // The text match relies on forceSync throwing an ApiException with the message Network
            // Error when enrollment failed with a network error code; any other failure gives
            // TaskFailed. The flag is not cleared here, so a retry keeps the same trigger.
            if(e.getMessage() != null && e.getMessage().contains("Network Error"))
                return TaskStatus.NetworkError;
            else
                return TaskStatus.TaskFailed;
        }
    }
    public void setManualFrequency(long interval){
        this.manualFrequency = interval;
    }
    public void setTriggerFlag(final String triggerFlag) {
        synchronized (EnrollmentDataUploadTask.class) {
            this.triggerFlag = triggerFlag;
        }
    }
    @Override
    public long getInterval()
    {
        LogHub.info(tag,"CspEnrollmentDataUploadTask::GetFrequency()");
        long delay = this.getDelay();
        if(delay >= 0)
        {
            //Manual scheduler
            if(this.getManualFrequency() > 0)
            {
                // The stored delay becomes the smaller of the two values, and the manual frequency
                // then takes that value. The returned value is still the delay read on entry: a
                // delay of 900 with a manual frequency of 300 stores 300 but returns 900.
                this.setDelay((this.getManualFrequency() < this.getDelay() ? this.getManualFrequency() : this.getDelay()));
            }
            this.setManualFrequency(this.getDelay());
            LogHub.info(tag,"Returning manually set frequency as : " + delay);
            return delay;
        } else {
            //Policy based
            String appId = KeyStore.getInstance(context, "YOUR_CORE_APP_ID").getAppId();
            long freq;
            PolicyClient fetcher = newPolicyFetcher();
            fetcher.setParent(this);
            PolicyResult policyResult = fetcher.getSerializedPolicy(appId, CacheMode.cacheThenDefault);
            if (policyResult == null) {
                LogHub.info(tag, "Failed to get policy for appid: " + appId);
                // With no policy available, the task falls back to the fixed default 259200, the
                // same value used when the policy interval is zero or negative.
                return 259200L;
            }
            freq = policyResult.getPolicy().getSettings().getContextUploadInterval();
            if(freq <= 0 )
            {
                LogHub.info(tag,"contextUploadInterval : "+ freq + ", returning default frequency : 259200");
                freq = 259200L;
            } else {
                LogHub.info(tag,"returning frequency : " + freq);
            }
            return freq;
        }
    }
    @Override
    public TaskType getTaskType() {

        return TaskType.ENROLLMENT_DATA_UPLOAD_TASK;
    }
    public String getTriggerFlag(){
        synchronized (EnrollmentDataUploadTask.class) {
            return this.triggerFlag;
        }
    }
    public long getManualFrequency(){
        return this.manualFrequency;
    }

    /**
     * Create the policy client instance
     */
    PolicyClient newPolicyFetcher(){
        return new PolicyClient(context,true);
    }
    @Override
    public String getName() {
        return "EnrollmentDataUploadTask";
    }

}
