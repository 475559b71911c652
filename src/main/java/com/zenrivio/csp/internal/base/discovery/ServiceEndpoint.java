/*
 * One endpoint in a profile's urls list; CspProfile.load creates one for each array entry. load
 * reads the service name, two URLs, the refresh type and an optional additional_params object, and
 * passes that object to a RetryParams that is created on first use. toJSON writes the same keys
 * back.
 */
package com.zenrivio.csp.internal.base.discovery;

import com.zenrivio.csp.internal.base.http.UrlUtils;
import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import org.json.JSONObject;

/**
 * Represents a service endpoint with its related params.
 *
 */

public class ServiceEndpoint {

    private static final String TAG = "f";
    private String serviceName;
    private String primaryUrl;
    private String secondaryUrl;
    private String refreshType;
    private RetryParams additionalParams;

    /**
     * Both URLs go through UrlUtils.normalizeUrl before they are stored. Any exception returns
     * false, and fields set before it stay set.
     */
    private boolean loadFromParams(JSONObject json, JsonWrapper reader) {

        try {
            reader.setJson(json);
            setServiceName(reader.extractString("service_name", true, false, false));
            setPrimaryUrl(UrlUtils.normalizeUrl(reader.extractString("primary_url", true, false, false)));
            setSecondaryUrl(UrlUtils.normalizeUrl(reader.extractString("secondary_url", false, false, false)));
            setRefreshType(reader.extractString("refresh_type", false, false, false));

            // additional_params is loaded only when the reader returns an object; otherwise
            // nothing here creates the RetryParams, which stays null until getAdditionalParams or
            // toJSON asks for it.
            JSONObject json1 = reader.extractJsonObject("additional_params", false, false);
            if (json1 != null && json1 != null) {
                this.getAdditionalParams().load(json1);
            }

            return true;
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in load :" + e.getMessage());
        }

        return false;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setAdditionalParams(RetryParams additionalParams) {
        this.additionalParams = additionalParams;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public void setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    public void setSecondaryUrl(String secondaryUrl) {
        this.secondaryUrl = secondaryUrl;
    }

    public String getRefreshType() {
        return refreshType;
    }

    public void setRefreshType(String refreshType) {
        this.refreshType = refreshType;
    }

    /**
     * Creates the RetryParams on first call and keeps it, so later calls return the same object;
     * setAdditionalParams(null) makes the next call create a new one.
     */
    public RetryParams getAdditionalParams() {
        if (this.additionalParams == null) {
            this.additionalParams = this.newAdditionalParams();
        }

        return this.additionalParams;
    }

    public boolean load(JSONObject json) {
        return loadFromParams(json, newParamReader());
    }

    /**
     * Serializes to JSON
     */
    public JSONObject toJSON() {
        // The getters here return raw fields, so any that are null, such as a missing secondaryUrl
        // or refreshType, are dropped from the output by put.
        JSONObject serviceUrl = newJSONObject();

        try {

            serviceUrl.put("service_name", this.getServiceName());
            serviceUrl.put("primary_url", this.getPrimaryUrl());
            serviceUrl.put("secondary_url", this.getSecondaryUrl());
            serviceUrl.put("refresh_type", this.getRefreshType());
            // A nested object, as load reads it. It is always present: an empty RetryParams gives
            // {}.
            serviceUrl.put("additional_params", this.getAdditionalParams().toJSON());
        } catch (Exception ex) {
            // Unlike RetryParams.toJSON, the exception message is not logged; the object built so
            // far is still returned.
            LogHub.error(TAG, "Exception in toJSON()");
        }

        return serviceUrl;
    }

    public JsonWrapper newParamReader() {
        return new JsonWrapper();
    }

    /**
     * getAdditionalParams calls this only when no RetryParams is held; it is public and can be
     * overridden.
     */
    public RetryParams newAdditionalParams() {
        return new RetryParams();
    }

    public JSONObject newJSONObject() {
        return new JSONObject();
    }
}
