/*
 * Uploads queued analytics events one entry at a time as a scheduled task. getInterval, called by
 * the scheduler, takes the next entry from the event sink, keeps it in eventModel and works out
 * when it is due. execute then uploads that same entry, so getInterval must run before execute. A
 * delay set by hand overrides the computed interval until execute resets it to -1.
 */
package com.zenrivio.csp.internal.base.analytics;

import android.content.Context;

import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.enroll.BasicEnrollment;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.event.EventSink;
import com.zenrivio.csp.internal.base.event.QueueEntry;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.scheduler.TaskStatus;
import com.zenrivio.csp.internal.base.scheduler.TaskType;

public class DAUploadTask extends ScheduledTask {

    private static final String TAG = "a";

    private Context context;
    /**
     * Entry picked by the latest getInterval call and uploaded by execute; it is reset to null
     * only once the client-id check has passed.
     */
    private QueueEntry eventModel;

    public DAUploadTask(Context context) {
        this.context = context;
    }

    @Override
    public TaskStatus execute() {
        LogHub.info(TAG, "Executing DAUploadTask");

        // Clears any manual delay so the next getInterval works out the wait from the queue again.
        setDelay(-1);
        EventSink app = getAnalyticsStore();

        if (app != null && (eventModel != null)) {
            LogHub.info(TAG, String.format("Uploading events for event type %s of app %s", eventModel.getName(), eventModel.getValue()));

            if (app.uploadEntry(eventModel)) {
                return TaskStatus.TaskSucceeded;
            }
            // On failure the sink's last status is kept as error info; only a NETWORK code is
            // reported apart, and every other failure, or a missing sink or entry, ends as
            // TaskFailed.
            ErrorResult result = app.getLastStatus();
            setErrorInfo(result);
            if (result != null && result.getErrorCode() == ErrorCode.NETWORK) {
                return TaskStatus.NetworkError;
            }
        }

        return TaskStatus.TaskFailed;
    }

    @Override
    public long getInterval() {

        LogHub.info(TAG, "CspDAUploadTask::GetFrequency()");
        long delay = getDelay();
        if (delay >= 0) {
            LogHub.info(TAG, "Returning manually set frequency as : " + delay);
            return delay;
        } else {
            BasicEnrollment deviceId = createDeviceIdProvider();
            String identifier = deviceId.getClientId();
            // With no client id no upload can run, so -1 is returned and eventModel keeps its
            // previous value.
            if (identifier == null || identifier.isEmpty()) {
                LogHub.error(TAG, "Device id could not be fetched .so report event task cannot run now");
                return -1;
            }
        }

        long ttl, timestamp, elapsed;
        eventModel = null;

        EventSink app = getAnalyticsStore();
        if (app != null) {
            eventModel = app.nextEntry();
            if (eventModel == null) {
                return -1;
            }
            ttl = eventModel.getTimeToLive();
            timestamp = eventModel.getTimestamp();
            long currentTime = DeviceUtils2.getUnixTime();
            elapsed = currentTime - timestamp;

            // An entry whose time to live has already run out is due at once.
            if (elapsed >= ttl) {
                return 0;
            }

            long taskTimestamp = getTimestamp();
            long sinceTask = currentTime - taskTimestamp;

            long remaining = ttl - elapsed;

            LogHub.info(TAG, String.format("appid:%s eventtype:%s actual elapsed:%s", eventModel.getName(), eventModel.getValue(), String.valueOf(elapsed)));

            // The sum reduces to timestamp + ttl - taskTimestamp, the entry's expiry measured from
            // the task's timestamp; e.g. ttl 600, entry timestamp 1000, now 1400, task timestamp
            // 1300 gives elapsed 400, remaining 200, sinceTask 100, result 300.
            return remaining + sinceTask;
        } else {
            LogHub.error(TAG, "analytics model is not valid");
        }

        return -1;
    }

  @Override
  public TaskType getTaskType() {
    return TaskType.DA_UPLOAD_TASK;
  }

    protected BasicEnrollment createDeviceIdProvider() {
        return new BasicEnrollment(context, "e4924ad0-c513-11e3-be43-ef8523d0c858", true);
    }

    protected EventSink getAnalyticsStore() {
        return CspCore.getEventRouter();
    }

    @Override
    public String getName() {
        return "DAUploadTask";
    }
}
