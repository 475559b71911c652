/*
 * Scheduled task that refreshes the tokens of the registered app's channels and pushes them to the
 * server through ChannelUpdater. execute finds the first registered app, builds a token map for
 * its channels with MessagingClient and reports success or failure. On failure it records the
 * policy-configured refresh period as the retry interval. getInterval returns a manually set
 * non-negative delay if there is one, otherwise that static retry frequency, which all instances
 * share.
 */
package com.zenrivio.csp.messaging.channel;

import android.content.Context;

import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.scheduler.TaskStatus;
import com.zenrivio.csp.internal.base.scheduler.TaskType;
import com.zenrivio.csp.internal.common.CacheMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChannelTask extends ScheduledTask {

    private Context context;
    private final String taskName = "ChannelTask";
    /**
     * Static, so the value set by one execution is what every ChannelTask instance reports from
     * getInterval. It stays -1 until set.
     */
    private  static long retryFrequency = -1L;

    public ChannelTask(Context ctx)
    {
        context = ctx;
    }

    /**
     * Returns null when no app is registered, which execute turns into TaskDBError.
     */
    private String getAppId()
    {
        ArrayList<String> appInfoList = getRegistrationStore().getAppIds();
        String appId = null;
        if(null != appInfoList && !appInfoList.isEmpty())
        {
            // Only the first registered app is used
            appId = appInfoList.get(0);
            LogHub.debug("CspChannelTask", "getAppId() : using appid=" + appId);
        }
        else
        {
            LogHub.error("CspChannelTask", "getAppId() : 0 apps registered");
        }

        return appId;
    }
    /**
     * Returns the policy's refresh seconds when a policy is available and that value is positive.
     * Otherwise it returns 900, which is 15 minutes converted to seconds.
     */
    public long getConfiguredFrequency(Context ctx){

        // Default value - 15 mins
        long frequency = TimeUnit.SECONDS.convert(15, TimeUnit.MINUTES);

        PolicyClient policyClient = new PolicyClient(ctx,true);
        // The policy is requested with the cacheServerThenDefault strategy. A null result or a
        // null policy leaves the default in place.
        PolicyResult policyResult = policyClient.getPolicyWithStrategy("YOUR_CSP_APP_ID", CacheMode.cacheServerThenDefault);

        if (policyResult != null) {
            if (policyResult.getPolicy() != null) {
                long refreshFrequency = policyResult.getPolicy().getSettings().getRefreshSeconds();
                if (refreshFrequency > 0){
                    frequency = refreshFrequency;
                }
            }
        }

        return frequency;

    }

    @Override
    public TaskStatus execute() {

        LogHub.info("CspChannelTask", "CspChannelTask::Execute()");

        TaskStatus status;

        long frequency = -1;
        // Clears any manual delay, so getInterval falls back to retryFrequency unless something
        // sets a new delay.
        setDelay(frequency);

        String appid = getAppId();

        if (appid != null && !appid.isEmpty()) {

            List<String> sChannels = getRegistrationStore().getChannelNames(appid);
            if (null != sChannels && !sChannels.isEmpty()) {

                HashMap<String, String> mTokenMap = new HashMap<String, String>();
                mTokenMap = MessagingClient.getInstance(context).buildTokenMap(appid, sChannels);

                if (null != mTokenMap && !mTokenMap.isEmpty()) {
                    ChannelUpdater updater = new ChannelUpdater(context);
                    boolean res = updater.updateChannelInfo(mTokenMap);

                    if (res) {
                        // frequency is still -1 here, so a successful update resets retryFrequency
                        // to -1.
                        setRetryFrequency(frequency);
                        status = TaskStatus.TaskSucceeded;
                    } else {
                        // Example: with no usable policy the task retries after 900 seconds; with
                        // a policy refresh of 300 it retries after 300.
                        frequency = getConfiguredFrequency(context);
                        setRetryFrequency(frequency);

                        status = TaskStatus.TaskFailed;
                    }
                } else {
                    // No token could be obtained for any channel. This counts as success and
                    // leaves retryFrequency unchanged.
                    status = TaskStatus.TaskSucceeded;
                }

            } else {
                LogHub.info("CspChannelTask", "No Channel is registered");
                status = TaskStatus.TaskSucceeded;
            }
        } else {
            status = TaskStatus.TaskDBError;
        }
        return status;
    }

    public void setRetryFrequency(long frequency) {
        ChannelTask.retryFrequency = frequency;
    }

    @Override
    public long getInterval() {

        LogHub.info("CspChannelTask", "CspChannelTask::GetFrequency()");
        long del = getDelay();

        // check if user has asked a non -ve delay manually
        if (del >= 0) {
            LogHub.info("CspChannelTask", "Returning manually set frequency as : " + del);
            return del;
        }
        // case for delay being -ve

        return retryFrequency;
    }

    @Override
    public TaskType getTaskType() {

        return TaskType.CHANNEL_TASK;
    }


    /**
     * Each call creates a new store bound to this task's context.
     */
    public RegistrationStore getRegistrationStore()
    {
        return new RegistrationStore(context);
    }

    @Override
    public String getName() {
        return taskName;
    }

}
