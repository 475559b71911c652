/*
 * Collects timing and count metrics for an instrumentation report and turns them into a json Event
 * in build. Unlike the error report, every value is written as an attribute rather than as event
 * data. String fields are written only when they are non-empty, and numeric fields only when they
 * are zero or greater, because -1 marks a metric as unset. The eventtype attribute is always the
 * literal "instru", and build does not read the eventType field set by setEventType.
 */
package com.zenrivio.csp.internal.base.event.report;

import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFormat;

public class InstrumentationEvent {

    private static final String TAG = "a";

    String applicationId;
    String eventType;
    String sourceId;
    String timestamp;
    String eventCreationTime;
    String dataCenter;
    String component;
    String methodName;
    String refreshTimerInterval;
    String message;
    String additionalInfo;
    /**
     * -1 means the metric is unset. minTime, maxTime and the percentile fields have no setter in
     * this class, so they stay -1 and are omitted unless assigned from within the package.
     */
    long minTime = -1;
    long maxTime = -1;
    long avgTime = -1;
    long percent50Time = -1;
    long percent80Time = -1;
    long percent95Time = -1;
    long callCount = -1;
    long averageRequestSize = -1;


    /**
     * Writes only values of zero or more: 0 is written as "0", and -1 is omitted.
     */
    private void addLongParam(String key, long value, Event eventObj) {

        if( value  >=0 ) {
            eventObj.putAttribute(key, String.valueOf(value), false);
        }
    }

    /**
     * Null or empty strings are skipped, so an unset field adds no attribute.
     */
    private void addStringParam(String key, String value, Event eventObj) {

        if( StringUtils.isNotEmpty(value) ) {
            eventObj.putAttribute(key, value, false);
        }
    }

    public String getMessage() {
        return message;
    }

    public void setAvgTime(long avgTime) {
        this.avgTime = avgTime;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Each call creates a new Event from the current field values, so build can be repeated after
     * more setters.
     */
    public Event build() {

        Event eventObj = new Event();

        eventObj.setFormat(EventFormat.json);

        eventObj.putAttribute("applicationid", applicationId, false);
        eventObj.putAttribute("eventtype", "instru", false);
        eventObj.putAttribute("timestamp", timestamp, false);
        if( StringUtils.isNotEmpty(sourceId) )
            eventObj.putAttribute("sourceid", sourceId, false);

        // Application id, timestamp and creation time are written even when null, unlike the
        // optional fields that follow.
        eventObj.putAttribute("csp_evtcr_time", eventCreationTime, false);
        addStringParam("datacenter", dataCenter, eventObj);
        addStringParam("component", component, eventObj);
        addStringParam("methodname", methodName, eventObj);
        addStringParam("refreshtimerinterval", refreshTimerInterval, eventObj);

        addStringParam("message", message, eventObj);
        addLongParam("mintime", minTime, eventObj);
        addLongParam("maxtime", maxTime, eventObj);
        addLongParam("avgtime", avgTime, eventObj);
        addLongParam("percent50time", percent50Time, eventObj);
        addLongParam("percent80time", percent80Time, eventObj);
        addLongParam("percent95time", percent95Time, eventObj);
        addLongParam("callcount", callCount, eventObj);
        addLongParam("averagerequestsize", averageRequestSize, eventObj);

        // additionalinfo is always written, because the version and platform suffix makes it
        // non-empty; for example, additionalInfo "retry" becomes "retry csp_version=<version>
        // platform=<os>".
        String addinfo = (additionalInfo != null ? additionalInfo : "") + " csp_version=" + CspSetup.getVersionName() + "  platform=" + DeviceUtils2.getOsVersion();

        addStringParam("additionalinfo", addinfo, eventObj);

        return eventObj;
    }

    public void setCallCount(long callCount) {
        this.callCount = callCount;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setAverageRequestSize(long averageRequestSize) {
        this.averageRequestSize = averageRequestSize;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setEventCreationTime(String eventCreationTime) {
        this.eventCreationTime = eventCreationTime;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setMessage(String message) {
        this.message = message;
    }


}
