/*
 * Holds one input event for TelemetryAggregator.recordEvent: name, type, a seconds timestamp used
 * for the day bucket, a success flag, extras and two measured values.
 */
package com.zenrivio.csp.internal.base.telemetry;

import java.util.HashMap;

/**
 * Input Telemetry Event
 */
public class TelemetryEvent {

    private String name;
    private String type;
    private String timestamp;
    private boolean success;
    private HashMap<String, String> extras;
    /**
     * Both measured values default to 0, so a successful event that never sets them adds 0-valued
     * samples to the averages.
     */
    private long timeTakenMs = 0L;
    private long sizeInBytes = 0L;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTimeTakenMs(long timeTakenMs) {
        this.timeTakenMs = timeTakenMs;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSizeInBytes(long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public String getName() {
        return name;
    }

    public boolean isSuccess() {
        return success;
    }

    public long getTimeTakenMs() {
        return timeTakenMs;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    /**
     * Returns the stored map itself; recordEvent serializes it as the record's last active event.
     */
    public HashMap<String,String> getExtras()
    {
        return this.extras;
    }
}
