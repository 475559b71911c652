package com.zenrivio.csp.internal.base.enrollment;

import android.content.Context;

import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.enroll.BasicEnrollment;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.scheduler.TaskStatus;
import com.zenrivio.csp.internal.base.scheduler.TaskType;
import com.zenrivio.csp.internal.common.CacheMode;

/**
 * Scheduled task that runs the device enrollment
 * 
 */
public class EnrollmentTask extends ScheduledTask {
    private Context context;
    private static final String TAG = "g";
    /**
     * Unix time of the last execute run. It is 0 before the first run, so getInterval sees
     * a task that never ran as having run long ago.
     */
    private long lastExecutionTime = 0;  

    /**
     * Constructor for EnrollmentTask
     * 
     */
    public EnrollmentTask(Context context) {
        this.context = context;
    }

    @Override
    public TaskStatus execute() {
        LogHub.info(TAG, "CspEnrollmentTask::Execute()");
        lastExecutionTime = DeviceUtils2.getUnixTime();
        // -1 clears any manual delay, so the next getInterval computes the interval from
        // enrollment data.
        setDelay(-1);

        BasicEnrollment enrollmentRequest = newEnrollmentRequest();
        // Attach this task to the enrollment request
        enrollmentRequest.setParent(this);
        // Only a null or empty client id is treated as failure, and even then, with no recorded
        // error, the task reports success.
        String clientId = enrollmentRequest.getClientId();

        if (clientId == null || clientId.isEmpty()) {
            ErrorResult errorResult = enrollmentRequest.getLastError();

            if (errorResult != null) {
                this.setErrorInfo(errorResult);
                // Network errors get their own status so the scheduler can tell them apart from
                // other failures.
                if (errorResult.getErrorCode() == ErrorCode.NETWORK) {
                    return TaskStatus.NetworkError;
                } else {
                    return TaskStatus.TaskFailed;
                }
            }
        }

        return TaskStatus.TaskSucceeded;
    }

    /**
     * Returns the number of seconds until this task should run next
     * 
     */
    @Override
    public long getInterval() {
        LogHub.info(TAG, "CspEnrollmentTask::GetFrequency()");
        long frequency = getDelay();
        if (frequency < 0) {

            BasicEnrollment enrollmentRequest = newEnrollmentRequest();
            EnrollmentInfo deviceInfo = enrollmentRequest.getEnrollInfo();

            // -1 when there is no stored enrollment info.
            if (deviceInfo == null) {
                return -1;
            }
            
            /* Device ID is empty or status is "offline": use the policy refresh interval when available */
            if (deviceInfo.getDeviceIdentity().getClientId() != null &&
                (deviceInfo.getDeviceIdentity().getClientId().isEmpty() || 
                    (deviceInfo.getEnrollStatus() != null && 
                        deviceInfo.getEnrollStatus().equalsIgnoreCase(EnrollmentStatus.OFFLINE.getValue())
                    )
                )
               ) {
                
                // A null client id skips this branch and falls through to the ttl-based interval.
                PolicyClient configFetchClient = newConfigFetcher();
                configFetchClient.setParent(this);
                PolicyResult result = configFetchClient.getSerializedPolicy(
                        "e4924ad0-c513-11e3-be43-ef8523d0c858",
                        CacheMode.cacheThenDefault);

                // Without a policy, falls through to the ttl-based interval. A non-positive
                // refresh interval becomes 10800 seconds.
                if(result != null && result.getPolicy() != null){
                    int refreshInteval = result.getPolicy().getSettings().getRefreshInterval();
                    refreshInteval = refreshInteval <= 0 ? 3 * 3600 : refreshInteval; // 3 hrs in seconds
                    
                    return refreshInteval; 
                }
            }
            // Seconds left until ttl; for example, ttl 5000 at time 2000 gives 3000.
            frequency = deviceInfo.getDeviceIdentity().getTtl() - DeviceUtils2.getUnixTime();
            if (frequency < 0) {
               
                long seconds = DeviceUtils2.getUnixTime() - lastExecutionTime;

                // Already expired: if the last run was over 300 seconds ago, run now (0).
                // Otherwise wait 3600 seconds rather than retrying immediately.
                if (seconds > 300) {
                    return 0;
                } else {

                    // Ran recently: retry in an hour
                    LogHub.info(TAG, String.format("last executation time was less than 1 minute(%d seconds), will return %d seconds",
                            seconds, 3600L));
                    return 3600;
                }
            }
        } else {

            LogHub.info(TAG, "Returning manually set frequency as : " + frequency);
        }

        return frequency;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.ENROLLMENT_TASK;
    }

    /**
     * Creates new instance of Enrollment Request
     * 
     * @return Instance of EnrollmentRequest
     */
	public BasicEnrollment newEnrollmentRequest() {
        return new BasicEnrollment(context);
    }

    /**
     * Creates new instance of Config Fetcher
     * 
     * @return Instance of ConfigFetcher
     */
    public PolicyClient newConfigFetcher() {
        return new PolicyClient(context, true);
    }

    @Override
    public String getName() {
        return "McEnrollmentTask";
    }
}
