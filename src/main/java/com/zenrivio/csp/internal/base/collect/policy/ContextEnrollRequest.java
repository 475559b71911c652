package com.zenrivio.csp.internal.base.collect.policy;

import com.zenrivio.csp.internal.base.logging.LogHub;

import org.json.JSONObject;

/**
 *
 * <P>Request obj for the context enroll</P>
 *
 */
public class ContextEnrollRequest {
    /**
     * Each getter returns a new empty object when its field is unset, so toJson always writes all
     * four sections. That empty object is not kept, so changes made to it are lost; use the
     * setters.
     */
    private EnrollRequestBody enrollRequest;

    private ParamMap channels;
    private StringMapJson keyTypes;
    private PolicyEntryMapJson apps;


    /**
     * gets the enroll request body
     */
    public EnrollRequestBody getEnrollRequest() {

        if(enrollRequest == null)
            return new EnrollRequestBody();
        return enrollRequest;
    }


    public void setKeyTypes(StringMapJson keyTypes) {
        this.keyTypes = keyTypes;
    }


    /**
     * Set the reg apps list
     */
    public void setApps(PolicyEntryMapJson apps) {
        this.apps = apps;
    }


    /**
     * To set the body of the request
     */
    public void setEnrollRequest(EnrollRequestBody body) {
        this.enrollRequest = body;
    }


    /**
     * Sets the registered channel list
     */
    public void setChannels(ParamMap channels) {
        this.channels = channels;
    }

    /**
     * Get a map of key types
     */
    public StringMapJson getKeyTypes() {
        if(this.keyTypes == null)
            return new StringMapJson();
        return keyTypes;
    }

    /**
     * Get a map of registered channelss
     */
    public ParamMap getChannels() {
        if(channels == null)
            return new ParamMap();
        return channels;
    }

    /**
     * Gets a list of registered apps
     */
    public PolicyEntryMapJson getApps() {
        if(apps == null)
            return new PolicyEntryMapJson();
        return apps;
    }

    /**
     * Writes the four sections under fixed keys. On any exception it logs and returns "", never
     * partial JSON.
     */
    public String toJson() {
        String body = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("enroll_request", this.getEnrollRequest().toJson());
            obj.put("channels",this.getChannels().toJson());
            obj.put("key_types",this.getKeyTypes().toJson());
            obj.put("apps",this.getApps().toJson());
            body = obj.toString();

        } catch(Exception e) {
            LogHub.error("CspContextEnrollRequest","Exception in toJSON" + e.getMessage());
        }

        return body;
    }


}
