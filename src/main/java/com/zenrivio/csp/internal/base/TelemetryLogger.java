/*
 * Collects telemetry for one unit of work in an EventBatch: a single summary event, named through
 * addMetric and timed from construction to flush, plus a list of raw events added by logEvent and
 * its wrappers. The telemetry flag is read once in the constructor; when it is off, no batch is
 * made and every method that touches the batch returns early. flush hands the batch to the store
 * held by CspCore, while sendEvents sends the raw events directly through TelemetryEventSender.
 * setFields fills the origin that travels with the batch and is printed in logEvent's log line.
 */
package com.zenrivio.csp.internal.base;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.telemetry.EventBatch;
import com.zenrivio.csp.internal.base.telemetry.Origin;
import com.zenrivio.csp.internal.base.telemetry.RawEvent;
import com.zenrivio.csp.internal.base.telemetry.TelemetryEvent;
import com.zenrivio.csp.internal.base.telemetry.TelemetryEventSender;
import com.zenrivio.csp.internal.base.telemetry.TelemetrySink2;

import java.util.HashMap;

public class TelemetryLogger {

    private static final String logTag = "g";

    private boolean enabled = true;
    EventBatch batch;
    long startTime;

    public TelemetryLogger() {
        // Read only here, so a later change to the flag does not affect this instance; disable()
        // can still turn it off.
        enabled = CspCore.isTelemetryEnabled();

        if (enabled == true) {
            batch = new EventBatch();
            Origin origin = new Origin();
            batch.setOrigin(origin);
            TelemetryEvent event = new TelemetryEvent();
            batch.setEvent(event);
            // Start of the timing window that flush closes.
            startTime = DeviceUtils2.getUnixTime();
        }
    }

    /**
     * Flush the telemetry event to telemetry store.
     */

    public void flush() {

        if (enabled == false) {
            return;
        }

        // need to finish up the data
        TelemetryEvent event = batch.getEvent();
        // Timing is filled only once addMetric has named the summary event; for example, a start
        // of 1000 and a flush at 1250 give a time taken of 250 in getUnixTime units, and the
        // timestamp is set to the end time.
        if (event != null && event.getName() != null && !event.getName().isEmpty()) {
            event.setTimeTakenMs(DeviceUtils2.getUnixTime() - startTime); // time taken
            event.setTimestamp(String.valueOf(DeviceUtils2.getUnixTime())); // end-timestamp
        }

        // push the data
        if (((batch.getEvents() != null && !batch.getEvents().isEmpty())) || ((event.getName() != null) && (!event.getName().isEmpty()))) {
            // The batch is sent when it has raw events or the summary event is named; a null
            // store, as when CspCore has not created one, drops the batch.
            TelemetrySink2 store = CspCore.getTelemetryStore();
            if (store != null) {
                store.send(batch);
            }
        }
    }

    /**
     * Send events to Server
     */

    public void sendEvents(Context appContext) {
        if (enabled == false) {
            return;
        }
        if (batch.getEvents() != null) {
            for (RawEvent event : batch.getEvents()) {
                // A new sender is created for each event, and the batch is not cleared, so a
                // second call sends the same events again.
                createDispatcher(appContext).sendEvent(batch.getOrigin(), event);
            }
        }
    }


    public void logNamedEvent(String name) {
        recordEvent("named", name, new HashMap<String, String>());
    }

    public void addMetric(String name, long metric) {

        if (enabled == false) {
            return;
        }
        // flush and setSuccess test the name set here before they touch the summary event.
        batch.getEvent().setName(name);
        batch.getEvent().setSizeInBytes(metric);

    }


    /**
     * Sets type of event, event name with error_id
     * @param error_id  Source of error
     * @param name      Indicates name of the event
     */

    public void logError(String error_id, String name) {

        HashMap<String, String> attrMap = new HashMap<>();
        // The error id is stored under error_id, and the event's own name goes in the name field.
        attrMap.put("error_id", error_id);

        recordEvent("error", name, attrMap);
    }

    /**
     * Sets basic telemetry event properties.
     * @param appId       The app id
     * @param moduleId    The module id
     * @param component   component name from which the  event is generated
     * @param version     version of the build
     */

    public void setFields(String appId, String moduleId, String component, String version) {

        if (enabled == false) {
            return;
        }
        batch.getOrigin().setAppId(appId);
        batch.getOrigin().setModule(moduleId);
        batch.getOrigin().setComponent(component);
        batch.getOrigin().setVersion(version);
    }

    public void logEvent(String type, String name, HashMap<String, String> attrMap) {

        if (enabled == false) {
            return;
        }
        // A null or empty type or name drops the event without logging, so wrappers such as
        // logNamedEvent given an empty name record nothing.
        if (type == null || type.isEmpty()) {
            return;
        }

        if (name == null || name.isEmpty()) {
            return;
        }

        RawEvent rawEvent = newEvent();
        rawEvent.setType(type);
        rawEvent.setName(name);

        // The timestamp is the time the event is logged, not the time the batch is flushed.
        rawEvent.setTimestamp(String.valueOf(DeviceUtils2.getUnixTime())); // start - time-stamp

        LogHub.info(logTag,"TELEMETRY Event: Location: " + batch.getOrigin().getVersion() + " type:" + type + " name:" + name + " component:" + batch.getOrigin().getComponent() + " module:" + batch.getOrigin().getModule());

        if (attrMap != null) {
            for (String key : attrMap.keySet()) {
                rawEvent.putAttribute(key, attrMap.get(key));
            }
        }
        batch.addEvent(rawEvent);
    }

    public void logErrorDetails(String error, HashMap<String, String> attrMap) {
        recordEvent("error", error, attrMap);
    }

    public void logBinaryResult(String component, boolean result) {

        HashMap<String, String> attrMap = new HashMap<String, String>();
        // The outcome is stored as the string 1 or 0 under is_success.
        attrMap.put("is_success", result ? "1" : "0");
        recordEvent("binary", component, attrMap);
    }

    public void setSuccess(boolean success) {

        if (enabled == false) {
            return;
        }

        // push the success value to the event
        if (batch.getEvent().getName() != null && !batch.getEvent().getName().isEmpty()) {
            // Ignored until addMetric has named the summary event.
            batch.getEvent().setSuccess(success);
        }
    }


    public TelemetryEventSender createDispatcher(Context appContext) {
        return new TelemetryEventSender(appContext);
    }

    public void disable() {
        // This cannot be undone; afterwards every guarded method, flush included, does nothing.
        enabled = false;

    }

    public void logWarning(String component, String warning) {
        HashMap<String, String> attrMap = new HashMap<String, String>();
        // The component goes under the error_id key, as in logError.
        attrMap.put("error_id", component);
        recordEvent("warning", warning, attrMap);
    }

    public void logMessage(String component, HashMap<String, String> attrMap) {


        recordEvent("log", component, attrMap);
    }

    /**
     * Public and non-final, like newEvent and createDispatcher, so a subclass can replace how
     * events are recorded, built or sent.
     */
    public void recordEvent(String eventType, String name, HashMap<String, String> attrMap) {
        logEvent(eventType, name, attrMap);
    }

    public RawEvent newEvent() {
        return new RawEvent();
    }
}
