/*
 * Scheduled task that, on each run, asks CspCommonCIDReceiver to request client ids and then
 * reports success. Its interval is the task's own delay when that is non-negative. Otherwise it is
 * the context day interval from the policy for the fixed application id, and failing that one day.
 * Because execute resets the delay to -1, a delay set before a run applies only until that run,
 * after which policy is read again.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import android.content.Context;

import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.scheduler.TaskStatus;
import com.zenrivio.csp.internal.base.scheduler.TaskType;
import com.zenrivio.csp.internal.common.CacheMode;
import com.zenrivio.csp.service2.CspCommonCIDReceiver;

public class ContextDataCollectionTask extends ScheduledTask {
    private Context context;

    public ContextDataCollectionTask(Context context)
    {
        this.context = context;
    }

    private static final String TAG = "d";

    private void triggerCidReceiver() {
        // A new receiver is built on every run, and no state is kept between runs.
        CspCommonCIDReceiver cidReceiver = new CspCommonCIDReceiver();
        cidReceiver.requestClientIds(context);
    }

    @Override
    public TaskStatus execute() {

        LogHub.info(TAG, "Executing CspContextDataCollectionTask Task");
        // unset the delay so next time itself we calculate the fresh frequency
        setDelay(-1);
        triggerCidReceiver();
        return TaskStatus.TaskSucceeded;
    }

    @Override
    public long getInterval() {
        // A non-negative delay wins over policy. execute sets it to -1, so the next
        // interval is read fresh from policy.
        long ret = getDelay();

        if (ret >= 0) {
            LogHub.info(TAG, "Returning frequency as :" + ret);
            return ret;
        }

        PolicyClient pc = new PolicyClient(this.context, false,true);
        // cacheThenDefault is the cache mode passed here; pr and its policy may still be null,
        // which the check below handles.
        PolicyResult pr = pc.getSerializedPolicy("e4924ad0-c513-11e3-be43-ef8523d0c858", CacheMode.cacheThenDefault);

        // Only a positive policy value is used and returned unchanged; zero, a negative value or a
        // missing policy falls through to the default.
        if (pr != null && pr.getPolicy() != null && pr.getPolicy().getSettings().getContextDayInterval() > 0) {
            return pr.getPolicy().getSettings().getContextDayInterval();
        }

        // default to one day
        int days1 = 1;
        // 86400 seconds times one day, so the fallback is 86400.
        return 86400 * days1;
    }

    @Override
    public String getName() {
        return "ContextDataCollectionTask";
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.CONTEXT_ENROLLMENT_DATA_COLLECTION_TASK;
    }

}
