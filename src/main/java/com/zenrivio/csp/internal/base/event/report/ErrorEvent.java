/*
 * Collects error-report fields through setters and turns them into a json Event in build.
 * Application id, event type, timestamp and creation time are always written as attributes, and
 * source id only when it is non-empty. The descriptive fields are written as event data, and only
 * when they are non-empty. Each call to build creates a new Event from the current field values,
 * so build can be called again after further setters.
 */
package com.zenrivio.csp.internal.base.event.report;

import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFormat;

public class ErrorEvent {

    String applicationId;
    String eventType;
    String sourceId;
    String timestamp;
    String eventCreationTime;
    String dataCenter;
    String machineName;
    String component;
    String methodName;
    String appDomainName;
    String callDuration;
    String callingApplication;
    String createdBy;
    String errorId;
    String logReferenceId;
    String logType;
    String message;
    String priority;
    String requestContext;
    String responseContext;
    String severity;
    String stackTrace;
    String stateData;
    String url;
    String additionalInfo;

    public ErrorEvent() {

    }

    /**
     * Skips null or empty values, so an unset field leaves no data key behind.
     */
    private void addParam(Event eventObj, String key, String value) {

        if( StringUtils.isNotEmpty(value) ) {
            eventObj.putEventData(key, value, false);
        }
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public Event build() {

        // The attributes below are put even when their fields are null; how a null value is stored
        // is left to putAttribute.
        Event eventObj = new Event(EventFormat.json, true);

        eventObj.putAttribute("applicationid", applicationId, false);
        eventObj.putAttribute("eventtype", eventType, false);
        eventObj.putAttribute("timestamp", timestamp, false);
        // Unlike the other attribute fields, sourceid is left out when it is empty.
        if( StringUtils.isNotEmpty(sourceId) )
            eventObj.putAttribute("sourceid", sourceId, false);

        eventObj.putAttribute("csp_evtcr_time", eventCreationTime, false);
        // Fields with no setter in this class, such as dataCenter, stay null unless something in
        // the same package assigns them, and addParam then skips them.
        addParam(eventObj, "datacenter", dataCenter);
        addParam(eventObj, "machinename", machineName);

        addParam(eventObj, "component", component);
        addParam(eventObj, "methodname", methodName);
        addParam(eventObj, "appdomainname", appDomainName);
        addParam(eventObj, "callduration", callDuration);

        addParam(eventObj, "callingapplication", callingApplication);
        addParam(eventObj, "createdby", createdBy);
        addParam(eventObj, "errorid", errorId);
        addParam(eventObj, "logreferenceid", logReferenceId);

        addParam(eventObj, "logtype", logType);
        addParam(eventObj, "message", message);
        addParam(eventObj, "priority", priority);
        addParam(eventObj, "requestcontext", requestContext);

        addParam(eventObj, "responsecontext", responseContext);
        addParam(eventObj, "severity", severity);
        addParam(eventObj, "stacktrace", stackTrace);
        addParam(eventObj, "statedata", stateData);

        addParam(eventObj, "url", url);

        // The version and platform suffix is always appended, so additionalinfo is never empty and
        // is always written. When additionalInfo is null, it becomes " csp_version=<version>
        // platform=<os>" with a leading space.
        String addinfo = (additionalInfo != null ? additionalInfo : "") + " csp_version=" + CspSetup.getVersionName()  + "  platform=" + DeviceUtils2.getOsVersion();

        addParam(eventObj, "additionalinfo", addinfo);

        return eventObj;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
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

    public void setMachineName(String machineName) {
        this.machineName = machineName;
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

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public void setLogReferenceId(String logReferenceId) {
        this.logReferenceId = logReferenceId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResponseContext(String responseContext) {
        this.responseContext = responseContext;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }
}
