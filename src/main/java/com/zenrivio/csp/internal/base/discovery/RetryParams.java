/*
 * Holds three optional strings read by load from a JSON object, which ServiceEndpoint supplies
 * from its additional_params, and written back out by toJSON. Both directions use the same keys:
 * retry_type, http_method and randomize.
 */
package com.zenrivio.csp.internal.base.discovery;

import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import org.json.JSONObject;

/**
 * Encapsulates retry config and any additional params passed for an Endpoint
 *
 */
public class RetryParams {

    private static final String TAG = "a";
    private String retryType;
    private String httpMethod;
    private String randomize;


    /**
     * Reads each key with extractStringOrNull, so a missing key leaves that field null. An
     * exception partway through is logged, and the values read before it are kept.
     */
    private void loadAdditionalParams(JSONObject json, JsonWrapper reader) {

        try {
            reader.setJson(json);
            setRetryType(reader.extractStringOrNull("retry_type"));
            setHttpMethod(reader.extractStringOrNull("http_method"));
            setRandomize(reader.extractStringOrNull("randomize"));
            return;
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in loadCspAdditionalParams :" + e.getMessage());
        }

        return;
    }

    public String getRetryType() {
        return retryType;
    }

    public void setRetryType(String retryType) {
        this.retryType = retryType;
    }

    /**
     * Protected, so only this package and subclasses can load; each call uses a new reader from
     * newParamReader.
     */
    protected void load(JSONObject json) {
        loadAdditionalParams(json, newParamReader());
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getRandomize() {
        return randomize;
    }

    public void setRandomize(String randomize) {
        this.randomize = randomize;
    }

    /**
     * Serializes this object to JSON.
     */
    public JSONObject toJSON() {


        // org.json drops a key whose value is null, so unset fields are left out of the result; a
        // RetryParams that was never loaded gives an empty object.
        JSONObject additionalParms = newJSONObject();

        try {

            additionalParms.put("retry_type", this.getRetryType());
            additionalParms.put("http_method", this.getHttpMethod());
            additionalParms.put("randomize", this.getRandomize());

        } catch (Exception ex) {
            LogHub.error(TAG, "Exception in toJSON()" + ex.getMessage());
        }
        return additionalParms;
    }

    public JsonWrapper newParamReader() {
        return new JsonWrapper();
    }

    public JSONObject newJSONObject() {
        return new JSONObject();
    }
}
