/*
 * Holds an event's app id, event type, field names, parameters, label and summary as mutable
 * fields with getters and setters. It performs no checks, and every field stays null until its
 * setter runs.
 */
package com.zenrivio.csp.internal.base.analytics.upload;

import java.util.ArrayList;
import java.util.HashMap;

// plain holder for an event's identifiers, field names and parameters
public class EventData {
    private String appId;
    private String eventType;
    private ArrayList<String> fieldNames;
    private HashMap<String,String> params;
    private String label;
    private String summary;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes by the caller show
     * through getFieldNames; setParams keeps the passed map the same way.
     */
    public void setFieldNames(ArrayList<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public ArrayList<String> getFieldNames() {
        return fieldNames;
    }

    public String getSummary() {
        return summary;
    }
}
