/*
 * Decides, after a task fails, whether to retry it with a growing delay. goForExponentialRetry
 * takes the app id and service name from the ErrorResult, reloads the app's policy and service
 * endpoints through initExponentialRetry, and retries only services whose retry mode is "expo". It
 * then picks the delay from the policy's comma-separated intervals by the task's retry count, sets
 * it on the task and raises the count. Counts are kept per task object in retryCounts until
 * resetRetry zeroes them, and retry modes build up in serviceRetryModes across calls until that
 * reset clears them.
 */
package com.zenrivio.csp.internal.base.scheduler;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.discovery.ServiceEndpoint;
import com.zenrivio.csp.internal.base.error.ErrorCode;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.common.CacheMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ExponentialRetryTask extends BaseModel {
    private static final String TAG = "a";

    private static ReentrantLock LOCK;

    static {
        LOCK = new ReentrantLock(true);
    }

    /**
     * This is the fallback when the policy gives no intervals or an entry is not a whole number.
     * The retry count indexes it, so counts 0 to 3 give 300, 600, 1200 and 7200, and later counts
     * stay at 7200.
     */
    private final String defaultIntervals = "300,600,1200,7200";
    private Context context = null;
    HashMap<String, String> serviceRetryModes; //<svcName, Mode>
    HashMap<ScheduledTask, Integer> retryCounts; //<task, retryCount>
    ArrayList<String> retryIntervals;

    /**
     * Set from the policy on each init, it decides whether logRetryFrequency sends a cloud event
     * or only writes to LogHub.
     */
    private boolean retryEnabled;

    public ExponentialRetryTask(Context ctx) {
        context = ctx;
        serviceRetryModes = new HashMap<>();
        retryCounts = new HashMap<>();
        retryIntervals = new ArrayList<>();
        type = "scheduler";
        name = "expretry = ";
    }

    /**
     * A null error code or message becomes an empty string in the event text, and the event
     * carries ErrorCode.ER_FLAG.
     */
    private void logRetryFrequency(ErrorResult errorInfo, long interval) {
        if(!this.retryEnabled)  {
            LogHub.info(TAG, "Setting exponential retry frequency as " + interval);
            return;
        }

        String appId = errorInfo.getExtra("APPID");
        String svcName = errorInfo.getExtra("SVC_NAME");
        String errorCode = errorInfo.getExtra("HTTPSTATUSCODE");
        if (errorCode == null)
            errorCode = "";
        String errorDesc = errorInfo.getErrorMessage();
        if (errorDesc == null)
            errorDesc = "";
        CloudEventLogger.getInstance(context).logExceptionWithInfo(TAG, String.format("setting exponential retry frequency as %d. appid:%s, svc_name:%s, ErrorCode:%s, ErrorDesc:%s", interval, appId, svcName, errorCode, errorDesc), ErrorCode.ER_FLAG.getCode());
    }

    /**
     * Entries are added without clearing, so modes from earlier calls stay. A failed discovery
     * only logs and leaves the map as it was.
     */
    private void discoverServices(String appId) {
        ServiceDiscovery svcDis = new ServiceDiscovery(context);
        ArrayList<ServiceEndpoint> svcInfoList = svcDis.getServiceEndpoints(appId, "get");
        if (svcInfoList == null || svcInfoList.isEmpty())
            LogHub.error(TAG, "service discovery failed for appid :" + appId);
        else {
            for (ServiceEndpoint svcInfo : svcInfoList)
                serviceRetryModes.put(svcInfo.getServiceName(), svcInfo.getAdditionalParams().getRetryType());
        }
    }

    /**
     * Runs on every retry decision, so the policy, retryEnabled, the service modes and
     * retryIntervals are refreshed each time. It returns false, leaving retry off, when the app id
     * is missing, no policy comes back or the retry feature is off.
     */
    private boolean initExponentialRetry(ErrorResult errorInfo) {
        String appId = errorInfo.getExtra("APPID");
        if (appId == null || appId.isEmpty()) {
            LogHub.error(TAG, "Couldn't fetch appId from ErrorInfo obj");
            return false;
        }

        PolicyClient polMan = createPolicyManager();
        polMan.setParent(this);
        PolicyResult polResult = polMan.getSerializedPolicy(appId, CacheMode.cacheServerThenDefault);

        if (polResult == null || polResult.getPolicy() == null) {
            LogHub.error(TAG, "Failed to get policy for appid :" + appId);
            return false;
        }

        if (!polResult.getPolicy().getSettings().isRetryFeatureEnabled()) {
            LogHub.info(TAG, "Exponential Retry feature is not enabled in policy for appid :" + appId);
            return false;
        }

        this.retryEnabled = polResult.getPolicy().getSettings().isRetryEnabled();

        discoverServices(appId);

        String intervals = polResult.getPolicy().getSettings().getRetryIntervals();

        if (intervals == null || intervals.isEmpty()) {
            LogHub.info(TAG, "policy doesn't contain all the info required for exponential retry intervals, so setting the interval to default");
            intervals = defaultIntervals;
        }

        this.retryIntervals = StringUtils.stringToList(intervals, ",");
        return true;
    }

    /**
     * Public and non-final, so a subclass can supply a different PolicyClient.
     */
    public PolicyClient createPolicyManager() {
        return new PolicyClient(context,true);
    }

    /**
     * Clearing the modes affects every task, not just this one, until the next init discovers them
     * again.
     */
    public void resetRetry(ScheduledTask task) {
        retryCounts.put(task, 0);
        serviceRetryModes.clear();
    }

    public boolean goForExponentialRetry(ErrorResult errorInfo, ScheduledTask task) {
        LogHub.info(TAG, "GoForExponentialRetry called");
        if (errorInfo == null) {
            LogHub.error(TAG, "CspErrorInfo was null. without this we will not be able to get AppId and Service");
            return false;
        }

        if (!initExponentialRetry(errorInfo)) {
            LogHub.error(TAG, "InitExponentialRetry failed. Quitting exponential retry.");
            return false;
        }

        String svcName = errorInfo.getExtra("SVC_NAME");

        if (svcName == null || svcName.isEmpty()) {
            LogHub.error(TAG, "Failed to fetch service name from error Info obj");
            return false;
        }

        String retryMode = serviceRetryModes.get(svcName);
        if (retryMode == null || !retryMode.equalsIgnoreCase("expo")) {
            LogHub.info(TAG, "Exponential retry not enabled for service :" + svcName);
            return false;
        }

        long interval;
        // A missing or negative count starts at the first interval, and a count past the end of
        // the list reuses the last one.
        Integer retryCount = retryCounts.get(task);
        if (retryCount == null || retryCount < 0)
            retryCount = 0;

        if (retryCount >= retryIntervals.size())
            retryCount = retryIntervals.size() - 1;

        // Entries are parsed without trimming, so with a policy value of "300, 600" the second
        // entry " 600" throws and the defaults are used.
        try {
            // A non-numeric entry swaps the whole list for the defaults and reads the same index
            // again, clamped to the last default entry.
            interval = Integer.parseInt(retryIntervals.get(retryCount));
        } catch (NumberFormatException e) {
            retryIntervals = StringUtils.stringToList(defaultIntervals, ",");
            interval = Integer.parseInt(retryIntervals.get(Math.min(retryCount, retryIntervals.size() - 1)));
        }

        LogHub.info(TAG, "Setting exponential retry frequency as " + interval);
        logRetryFrequency(errorInfo, interval);

        // The chosen interval goes to the task under ScheduledTask's shared lock.
        task.setDelay(interval);

        // The count grows after it is used, so the first retry of a task takes entry 0.
        retryCount++;
        retryCounts.put(task, retryCount);

        return true;
    }
}
