/*
 * Carries app and feature status strings and writes them as "app_status" and "feature_status" in a
 * JSON object.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import org.json.JSONObject;

class StatusInfo {

    private String appStatus;
    private String featureStatus;

    /**
     * Null values read as empty strings, so both JSON fields are present even when unset.
     */
    public String getAppStatus() {
        return (appStatus == null) ? "" : appStatus;
    }

    public void setAppStatus(String appStatus) {
        this.appStatus = appStatus;
    }

    public String getFeatureStatus() {
        return (featureStatus == null) ? "" : featureStatus;
    }

    public void setFeatureStatus(String featureStatus) {
        this.featureStatus = featureStatus;
    }

    public JSONObject toJson() {
        JSONObject payload = new JSONObject();

        try {
            payload.put("app_status", getAppStatus());
            payload.put("feature_status", getFeatureStatus());
        } catch (Exception ignore) {
        }
        return payload;
    }
}
