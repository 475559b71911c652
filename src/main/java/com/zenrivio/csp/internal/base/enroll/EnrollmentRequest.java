/*
 * Holds a client id and two nonce strings and serializes them as a JSON object with client_id,
 * next_nonce and prev_nonce, writing each unset field as an empty string.
 */
package com.zenrivio.csp.internal.base.enroll;

import com.zenrivio.csp.internal.base.logging.LogHub;

import org.json.JSONObject;

public class EnrollmentRequest {
    private String clientId;
    private String nextNonce;
    private String prevNonce;
    private final static String TAG = "b";

    public EnrollmentRequest() {
    }

    /**
     * The getters map null to an empty string, so toJson always writes all three keys with string
     * values.
     */
    public String getClientId() {
        if(this.clientId == null)
        {
            return "";
        }
        else
            return this.clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getNextNonce() {
        if(this.nextNonce==null)
            return "";
        else
            return this.nextNonce;
    }

    public void setNextNonce(String nextNonce) {
        this.nextNonce = nextNonce;
    }

    public String getPrevNonce() {
        if(this.prevNonce==null)
            return "";
        else
            return this.prevNonce;
    }

    public void setPrevNonce(String prevNonce) {
        this.prevNonce = prevNonce;
    }


    /**
     * If building the JSON throws, the error is logged and an empty string is returned, which
     * BasicEnrollment posts unchanged as the request body.
     */
    public String toJson() {

        JSONObject returnJson = createJsonObject();
        try {

            returnJson.put("client_id", getClientId());
            returnJson.put("next_nonce", getNextNonce());
            returnJson.put("prev_nonce", getPrevNonce());
            return returnJson.toString();

        } catch (Exception ex) {
            LogHub.error(TAG,"Exception in toJSON()" + ex.getMessage());
        }

        return "";
    }

    /**
     * Public factory for the JSON object, so a subclass can supply its own instance to toJson.
     */
    public JSONObject createJsonObject()
    {
        return new JSONObject();
    }

}
