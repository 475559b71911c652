/*
 * Holds key types and parameters and serializes them as one JSON object, with key types nested
 * under "key_types" and parameters as sibling fields.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import java.util.HashMap;

import org.json.JSONObject;

class ParamPolicy {

    private StringMapJson keyTypes;
    private HashMap<String, String> params;

    public StringMapJson getKeyTypes() {
        return (keyTypes == null) ? new StringMapJson() : keyTypes;
    }

    public void setKeyTypes(StringMapJson keyTypes) {
        this.keyTypes = keyTypes;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public HashMap<String, String> getParams() {

        return (params == null) ? new HashMap<String, String>() : params;
    }

    /**
     * "key_types" is written first, so a parameter also named "key_types" replaces it. Exceptions
     * are ignored and the partial object is returned.
     */
    public JSONObject toJson() {
        JSONObject policyPayloadJson = new JSONObject();

        try {
            policyPayloadJson.put("key_types", getKeyTypes().toJson());

            for (String key : getParams().keySet()) {
                policyPayloadJson.put(key, getParams().get(key));
            }
        } catch (Exception ignore) {
        }

        return policyPayloadJson;
    }
}
