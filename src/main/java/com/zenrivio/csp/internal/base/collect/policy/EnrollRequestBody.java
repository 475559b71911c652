/*
 * Holds the fields of the enroll_request section and turns them into a JSONObject for the
 * enclosing context enroll request. Every getter turns a null field into an empty string or an
 * empty map, so toJson always writes each fixed key and never hands JSONObject a null value. Extra
 * fields are merged at the top level of the same object, not nested under their own key.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * This represents the 'enroll_request' section in the context enroll request
 * object.
 * 
 *
 */
class EnrollRequestBody {

    private String clientId;
    private String applicationId;
    /**
     * Free-form key and value pairs that toJson writes next to the fixed keys.
     */
    private HashMap<String, String> extraFields;
    private String sdkVersion;
    private String additionalInfo;
    private String featureStatus;


    public String getClientId() {
        if (clientId == null) {
            return "";
        }
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setExtraFields(HashMap<String, String> extraFields) {
        this.extraFields = extraFields;
    }

    public String getApplicationId() {
        if (this.applicationId == null) {
            return "";
        }
        return this.applicationId;
    }

    public void setApplicationId(String appid) {
        this.applicationId = appid;
    }

    public HashMap<String, String> getExtraFields() {
        if (this.extraFields == null) {
            return new HashMap<String, String>();
        }
        return this.extraFields;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getAdditionalInfo() {
        if (this.additionalInfo == null) {
            return "";
        }
        return this.additionalInfo;
    }

    public void setFeatureStatus(String featureStatus) {
        this.featureStatus = featureStatus;
    }

    public String getSdkVersion() {
        if (this.sdkVersion == null)
            return "";
        return this.sdkVersion;
    }

    public String getFeatureStatus() {
        if (this.featureStatus == null)
            return "";
        return this.featureStatus;
    }

    /**
     * Writes the five fixed keys first and the extra fields after them, so an extra whose key
     * matches a fixed one, such as client_id, replaces the fixed value because JSONObject.put
     * overwrites. Any exception is swallowed and the partly filled object is still returned.
     */
    public Object toJson() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("client_id", this.getClientId());
            obj.put("application_id", this.getApplicationId());
            obj.put("sdk_version", this.getSdkVersion());
            obj.put("additional_info",this.getAdditionalInfo());
            obj.put("CSP_Feature_Status",this.getFeatureStatus());

            HashMap<String, String> extras = this.getExtraFields();
            Iterator set = extras.keySet().iterator();

            while (set.hasNext()) {
                String key = (String) set.next();
                obj.put(key, extras.get(key));
            }

        } catch (Exception e) {
        }

        return obj;
    }

}
