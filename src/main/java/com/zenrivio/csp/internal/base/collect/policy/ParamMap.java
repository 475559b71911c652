/*
 * Wraps a string map and writes each entry as a top-level field of a JSON object.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import java.util.HashMap;

import org.json.JSONObject;

class ParamMap {

    private HashMap<String, String> params;

    public HashMap<String, String> getParams() {

        // An unset map yields a fresh empty map, so entries added to the returned map are not
        // kept.
        return (params == null) ? new HashMap<String, String>() : params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * A failing put is swallowed, and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject policyPayloadJson = new JSONObject();

        try {
            for (String key : getParams().keySet()) {
                policyPayloadJson.put(key, getParams().get(key));
            }
        } catch (Exception ignore) {
        }

        return policyPayloadJson;
    }
}
