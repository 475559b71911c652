/*
 * Converts telemetry data into report events and hands them to the event router obtained from
 * CspCore. sendEvent validates an Origin and a RawEvent, then builds a single ErrorEvent.
 * sendAggregate validates a TelemetryRecord and may submit up to two InstrumentationEvents, one
 * for its total counter and one for its success counter. Each validate method checks fields in a
 * fixed order, stops at the first failure, logs that one message and returns false. Both send
 * methods return false when validation fails or no event router is available.
 */
package com.zenrivio.csp.internal.base.telemetry;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.event.EventSink;
import com.zenrivio.csp.internal.base.event.report.ErrorEvent;
import com.zenrivio.csp.internal.base.event.report.InstrumentationEvent;
import com.zenrivio.csp.internal.base.logging.LogHub;

public class TelemetryEventSender {
    private static final String TAG = "h";
    private Context context;

    public TelemetryEventSender(Context context2) {
        this.context = context2;
    }

    /**
     * Maps a raw event type to a report event type. The binary, named and timed kinds share
     * genappevent, and any unrecognised value yields an empty string. A null argument would throw
     * in the switch, which is why sendEvent calls this only after validateRawEvent has rejected a
     * null or empty type.
     */
    private String mapEventType(String telemetryEventType) {

        switch (telemetryEventType) {
            case "error":
                return "exception";
            case "log":
                return "log";
            case "warning":
                return "warning";
            case "binary":
            case "named":
            case "timed":
                return "genappevent";


        }


        return "";
    }


    /**
     * Returns the result of the last submission made. If neither counter is present and above
     * zero, nothing is submitted and the method returns false.
     */
    public boolean sendAggregate(TelemetryRecord aggregateEvent) {
        EventSink eventSink;
        boolean isSent;
        long callCount;
        if (!validateAggregate(aggregateEvent)) {
            LogHub.error(TAG, "Invalid aggregated event ");
            return false;
        }

        eventSink = CspCore.getEventRouter();
        if (eventSink == null) {
            return false;
        }

        InstrumentationEvent instrumentationEvent = new InstrumentationEvent();
        instrumentationEvent.setTimestamp(aggregateEvent.getCreationTimeStamp());
        instrumentationEvent.setEventType("instru");
        instrumentationEvent.setEventCreationTime(DeviceUtils2.getUnixTimeString());
        // The application id is a fixed constant shared with sendEvent, while the record's own app
        // id goes into the source id.
        instrumentationEvent.setApplicationId("e4924ad0-c513-11e3-be43-ef8523d0c858");
        instrumentationEvent.setSourceId(aggregateEvent.getOrigin().getAppId());
        instrumentationEvent.setComponent(aggregateEvent.getOrigin().getModule() + "." + aggregateEvent.getOrigin().getComponent());
        instrumentationEvent.setMessage("total." + aggregateEvent.getType() + "." + aggregateEvent.getName());
        instrumentationEvent.setMethodName(aggregateEvent.getOrigin().getVersion());
        instrumentationEvent.setAdditionalInfo(aggregateEvent.getLastActiveEvent());
        // -1 marks that no size average was recorded. A recorded average is truncated toward zero
        // by the cast, so 12.7 becomes 12.
        instrumentationEvent.setAverageRequestSize(-1L);
        TelemetryRecord.AverageCounter sizeinBytes = aggregateEvent.getAverageCounter("sizeinBytes");
        if (sizeinBytes != null) {
            instrumentationEvent.setAverageRequestSize((long) sizeinBytes.getAverage());
        }
        instrumentationEvent.setAvgTime(-1L);
        TelemetryRecord.AverageCounter timeTakenMs = aggregateEvent.getAverageCounter("timetakenms");
        if (timeTakenMs != null) {
            instrumentationEvent.setAvgTime((long) timeTakenMs.getAverage());
        }
        callCount = 0L;

        isSent = false;
        // Total is submitted only when its count is above zero. A count of 0 leaves this event
        // unsent and isSent false.
        instrumentationEvent.setCallCount(-1L);
        Long callCnt = aggregateEvent.getCounter("total");
        if (callCnt != null) {
            instrumentationEvent.setCallCount(callCnt.longValue());
            if (callCnt > callCount) {
                isSent = eventSink.submitEvent(instrumentationEvent.build());
            }

        }
        callCount = 0L;
        instrumentationEvent.setCallCount(-1L);
        Long successCount = aggregateEvent.getCounter("success");
        if (successCount != null) {
            // The same event object is reused, so every other field carries over and the new
            // prefix is added to the total message. Example: type get, name load, total 5 and
            // success 3 give two events: total.get.load with count 5, then success.total.get.load
            // with count 3.
            instrumentationEvent.setMessage("success." + instrumentationEvent.getMessage());
            instrumentationEvent.setCallCount(successCount.longValue());
            if (successCount > callCount) {
                // This overwrites the total result, so when both events are sent the return value
                // reflects only this submission.
                isSent = eventSink.submitEvent(instrumentationEvent.build());
            }

        }

        return isSent;


    }

    /**
     * Checks appId, then component, then module. Version is not checked.
     */
    public boolean validateOrigin(Origin origin) {
        String errMsg = "";
        if (origin == null) {
            errMsg = "origin is null";
        } else if ((origin.getAppId() == null) || (origin.getAppId().isEmpty())) {
            errMsg = "appid empty";
        } else if ((origin.getComponent() == null) || (origin.getComponent().isEmpty())) {
            errMsg = "component empty";
        } else if ((origin.getModule() == null) || (origin.getModule().isEmpty())) {
            errMsg = "module empty";
        }


        // errMsg stays empty only when every check passed.
        if (!TextUtils.isEmpty(errMsg)) {
            LogHub.error(TAG, errMsg);
            return false;
        }

        return true;
    }


    /**
     * Every event built here is an ErrorEvent whatever the raw type. The raw type only affects the
     * mapped event type and the message prefix, as in log.startup.
     */
    public boolean sendEvent(Origin origin, RawEvent rawEvent) {
        String errMsg = "";
        if (!validateOrigin(origin)) {
            errMsg = "Invalid Origin for event";
        } else {
            if (!validateRawEvent(rawEvent)) {
                errMsg = "Invalid raw event";
            } else {
                ErrorEvent errorevent = new ErrorEvent();
                errorevent.setTimestamp(rawEvent.getTimestamp());
                errorevent.setEventType(mapEventType(rawEvent.getType()));
                errorevent.setEventCreationTime(DeviceUtils2.getUnixTimeString());
                errorevent.setApplicationId("e4924ad0-c513-11e3-be43-ef8523d0c858");
                errorevent.setSourceId(origin.getAppId());
                errorevent.setComponent(origin.getModule() + "." + origin.getComponent());
                errorevent.setMessage(rawEvent.getType() + "." + rawEvent.getName());
                errorevent.setMethodName(origin.getVersion());

                // An error_id attribute is copied into its own field and also stays in the JSON
                // additional info built below.
                String errorid = rawEvent.getAttribute("error_id");
                if (errorid != null) {
                    errorevent.setErrorId(errorid);
                }

                // An event without attributes carries no additional info at all.
                if (rawEvent.getAttributes() != null && rawEvent.getAttributes().size() > 0) {
                    errorevent.setAdditionalInfo(StringUtils.mapToJsonString(rawEvent.getAttributes()));
                }

                EventSink eventSink = CspCore.getEventRouter();
                if (eventSink != null) {
                    return eventSink.submitEvent(errorevent.build());
                }

                return false;
            }
        }

        // Reached only on a validation failure. A missing event router returns false above without
        // logging.
        LogHub.error(TAG, errMsg);
        return false;
    }


    /**
     * Checks name, then timestamp, then type. Attributes are optional and are not inspected.
     */
    public boolean validateRawEvent(RawEvent rawEvent) {
        String errMsg = "";
        if (rawEvent == null) {
            errMsg = "raw event is null";
        } else if ((rawEvent.getName() == null) || (rawEvent.getName().isEmpty())) {
            errMsg = "event name empty";
        } else if ((rawEvent.getTimestamp() == null) || (rawEvent.getTimestamp().isEmpty())) {
            errMsg = "timestamp empty";
        } else if ((rawEvent.getType() == null) || (rawEvent.getType().isEmpty())) {
            errMsg = "event type empty";
        }

        if (!TextUtils.isEmpty(errMsg)) {
            LogHub.error(TAG, errMsg);
            return false;
        }

        return true;
    }


    /**
     * An invalid origin logs twice: first validateOrigin's own message, then origin invalid. Type
     * and counters are not checked here; sendAggregate handles counters that are absent.
     */
    public boolean validateAggregate(TelemetryRecord aggregateEvent) {
        String errMsg = "";
        if (aggregateEvent == null) {
            errMsg = "aggregateEvent is null ";
        } else if (!validateOrigin(aggregateEvent.getOrigin())) {
            errMsg = "origin invalid";
        } else if ((aggregateEvent.getCreationTimeStamp() == null) || (aggregateEvent.getCreationTimeStamp().isEmpty())) {
            errMsg = "creationtimestamp empty";
        } else if ((aggregateEvent.getName() == null) || (aggregateEvent.getName().isEmpty())) {
            errMsg = "name empty";
        } else if ((aggregateEvent.getBucketId() == null) || (aggregateEvent.getBucketId().isEmpty())) {
            errMsg = "bucketid empty";
        }

        if (!TextUtils.isEmpty(errMsg)) {
            LogHub.error(TAG, errMsg);
            return false;
        }

        return true;
    }

}
