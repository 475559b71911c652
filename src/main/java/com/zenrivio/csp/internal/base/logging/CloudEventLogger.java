/*
 * Turns log calls into critical-severity ErrorEvent records and submits them to the router from
 * CspCore, after mirroring each message to LogHub. Each public entry point checks a bit of
 * Config.retentionDays: 4 for exceptions, 1 for tracking. Any of these gives false: the bit is
 * unset, there is no router, submission fails, or the call comes from the suppressed thread.
 * Suppression applies only to paths that pass disableDbOperations=true (logException and
 * logTracking). logExceptionWithInfo still sends from that thread.
 */
package com.zenrivio.csp.internal.base.logging;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.event.EventSink;
import com.zenrivio.csp.internal.base.event.report.ErrorEvent;
import com.zenrivio.csp.internal.common.Config;

import java.util.HashMap;

public class CloudEventLogger
{
    private static CloudEventLogger instance = null;
    private static Context appContext = null;
    private long disabledThreadId = -1;
    /**
     * Creates the shared instance lazily. appContext is overwritten with the latest context on
     * every call.
     */
    public static CloudEventLogger getInstance(Context context)
    {
        if(instance == null) 
        {
            instance = new CloudEventLogger();
        }
        appContext = context;
        return instance;
    }

    private boolean buildAndSend(String eventType, String component, String message, String method, String errorId,
                                 HashMap<String, String> additionalInfo, boolean disableDbOperations)
    {
        // Both conditions must hold: the caller runs on the thread id stored by
        // setDisabledThreadId and the path asked for suppression.
        if ((disabledThreadId == Thread.currentThread().getId()) && disableDbOperations)
        {
            LogHub.info("CloudLogger", "Logs disabled for this thread id :" + disabledThreadId);
            return false;
        }

        ErrorEvent err = new ErrorEvent();
        err.setApplicationId("00000000-0000-0000-0000-000000000000");
        err.setEventType(eventType);
        err.setSourceId("NULL");
        err.setTimestamp(DeviceUtils2.getUnixTimeString());
        err.setEventCreationTime(DeviceUtils2.getTimeAndOffsetSum());
        err.setMachineName(DeviceUtils2.getHostName());
        err.setMessage(message);
        err.setMethodName(method);
        err.setSeverity("critical");
        // A null or empty errorId leaves the field unset. sendEvent and logTracking pass "", so
        // they never set it.
        if (errorId != null && !errorId.isEmpty())
        {
            err.setErrorId(errorId);
        }
        err.setComponent(component);

        // The extra info always starts with the SDK version. The caller's "additionalinfo" value
        // is appended after "&", e.g. "sdk_version=X&k=v".
        err.setAdditionalInfo("sdk_version=" + CspSetup.getVersionName());

        if (additionalInfo != null)
        {
            // Only the keys logrefid, additionalinfo and responsecontext are read. Other map
            // entries are ignored.
            if (additionalInfo.get("logrefid") != null)
                err.setLogReferenceId(additionalInfo.get("logrefid"));

            if (additionalInfo.get("additionalinfo") != null)
                err.setAdditionalInfo(err.getAdditionalInfo()+"&"+additionalInfo.get("additionalinfo"));

            if (additionalInfo.get("responsecontext") != null)
                err.setResponseContext(additionalInfo.get("responsecontext"));
        }

        EventSink router = CspCore.getEventRouter();
        boolean bSuccess = false;
        // With no router, nothing is submitted and the result stays false.
        if (router != null)
            bSuccess = router.submitEvent(err.build());

        return bSuccess;
    }

    private boolean sendLog(String eventType, String component, String message, String errorId, boolean disableDbOperations)
    {
        // The component is reused as the method name.
        return buildAndSend(eventType, component, message, component, errorId, null, disableDbOperations);
    }

    private boolean sendEvent(String category, String source, String event)
    {
        // Sends with an empty errorId and with suppression for the disabled thread turned on.
        return sendLog(category, source, event, "", true);
    }

    /**
     * The initial -1 matches no thread, because Java thread ids are positive.
     */
    public void setDisabledThreadId(long value) {
        disabledThreadId = value;
    }

    public boolean logException(String source, String event)
    {
        LogHub.error(source, event);

        boolean result = false;
        // Logs locally in every case, but sends to the cloud only when bit value 4 is set.
        if ((Config.retentionDays & 4) != 0)
        {
            result = sendEvent("exception", source, event);
        }
        return result;
    }

    public boolean logExceptionWithInfo(String source, String event, String errorId)
    {
        LogHub.error(source, event);

        boolean result = false;
        if ((Config.retentionDays & 4) != 0)
        {
            result = sendLog("exception", source, event, errorId, false);
        }
        return result;
    }

    public boolean logTracking(String tag, String msg, String eventId, HashMap<String, String> additionalInfo)
    {
        LogHub.info(tag, msg);

        boolean result = false;
        if ((Config.retentionDays & 1) != 0)
        {
            // eventId fills the component slot and tag becomes the method name, unlike the
            // exception paths.
            result = buildAndSend("tracking", eventId, msg, tag, "", additionalInfo, true);
        }

        return result;
    }
}
